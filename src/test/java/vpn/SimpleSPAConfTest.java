/*
 * Runs SimpleSPA on a conf whose sshServerPort line has no value, then checks the log file: the
 * missing field must be named and capture must never start.
 */
package vpn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleSPAConfTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void emptyFieldIsNamedAndListenerDoesNotStart() throws Exception {
		new SimpleSPA(TestConf.write(tmp.getRoot(), 0, "sshServerPort")).run();

		String log = TestConf.log(tmp.getRoot());
		assertTrue(log, log.contains("Error in conf file, sshServerPort not set to a value"));
		assertFalse(log, log.contains("Jpcap running!"));
	}
}
