/*
 * Starts one SimpleSPA listener on loopback for the whole class, with master and user key pairs
 * and a user map in a shared folder. Tests send UDP knocks and judge them by log lines and by
 * polling iptables for the rule that accepts TCP port 2222 from 127.0.0.1. All tests share the
 * listener and its log, so order between them is not fixed.
 */
package vpn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.Key;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SimpleSPA listening on lo, and PacketReader judging the knocks it captures. */
public class SimpleSPATest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static File dir;
	private static int port;

	@BeforeClass
	public static void startListener() throws Exception {
		dir = tmp.getRoot();
		// Binds an ephemeral UDP port and closes it at once, so the listener gets a port that was
		// free a moment ago.
		try (DatagramSocket free = new DatagramSocket(0)) {
			port = free.getLocalPort();
		}
		String conf = TestConf.write(dir, port, "");
		new KeyGenerator(conf, "masterPriv", "masterPub").run();
		new KeyGenerator(conf, "alicePriv", "alicePub").run();
		// Maps the name alice to her private key file, the partner of the alicePub key that seals
		// each inner word.
		Files.write(new File(dir, "users.map").toPath(), ("alice=" + dir + "/alicePriv\n").getBytes());
		SimpleSPA.main(new String[] {conf});
		// Waiting for this line keeps any test from sending before capture is running.
		awaitLog("Jpcap running!");
	}

	private static byte[] seal(String pubKey, String text) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, pubKey)))) {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, (Key) in.readObject());
			return cipher.doFinal(text.getBytes());
		}
	}

	/** one datagram: the inner word under alice's key, then the user name under the master key */
	private static byte[] knock(String user, String word, long age) throws Exception {
		// The sealed text is the word, an underscore and a send time shifted back by age: age 0 is
		// now, 120000 is two minutes old, and -120000 is two minutes in the future.
		byte[] inner = seal("alicePub", word + "_" + (System.currentTimeMillis() - age));
		byte[] outer = seal("masterPub", user);
		// Inner block first, then outer block, in one datagram payload.
		byte[] knock = new byte[inner.length + outer.length];
		System.arraycopy(inner, 0, knock, 0, inner.length);
		System.arraycopy(outer, 0, knock, inner.length, outer.length);
		send(knock);
		return knock;
	}

	private static void send(byte[] knock) throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(knock, knock.length, InetAddress.getByName("127.0.0.1"), port));
		}
	}

	private static int logged(String text) throws Exception {
		// Limit -1 keeps trailing empty pieces, so the count is right even at the log's end: "aXa"
		// split on "a" gives three pieces, which is two matches. Pattern.quote makes the text
		// literal.
		return TestConf.log(dir).split(Pattern.quote(text), -1).length - 1;
	}

	private static void awaitLog(String text) throws Exception {
		awaitLog(text, 1);
	}

	private static void awaitLog(String text, int times) throws Exception {
		// Polls at most 100 times, 100 ms apart, so it gives up after about ten seconds.
		for (int i = 0; i < 100 && logged(text) < times; i++)
			Thread.sleep(100);
		assertTrue(TestConf.log(dir), logged(text) >= times);
	}

	private static boolean ruleStands() throws Exception {
		// iptables -C exits with 0 only when a matching rule is in the chain.
		return new ProcessBuilder("/sbin/iptables", "-C", "INPUT", "-i", "lo", "-s", "127.0.0.1", "-p", "tcp",
				"--dport", "2222", "-m", "state", "--state", "NEW,ESTABLISHED,RELATED", "-j", "ACCEPT")
				.start().waitFor() == 0;
	}

	private static boolean awaitRule(boolean stands) throws Exception {
		for (int i = 0; i < 100 && ruleStands() != stands; i++)
			Thread.sleep(100);
		return ruleStands() == stands;
	}

	@Test
	public void knockOpensSshPortToSenderForAllowanceTime() throws Exception {
		knock("alice", "YouSuck!", 0);
		awaitLog("userName=alice\nsrcIP=127.0.0.1\nsuccessfullLogin=true");
		assertTrue("rule inserted", awaitRule(true));
		// Timing starts only once a poll sees the rule. The bound is 2500 ms, under the
		// openPortAllowanceTime of 3 in the conf, to leave room for that lag.
		long opened = System.currentTimeMillis();
		assertTrue("rule removed", awaitRule(false));
		assertTrue("open for the allowance", System.currentTimeMillis() - opened >= 2500);
	}

	@Test
	public void unknownUserFailsOuterKey() throws Exception {
		knock("mallory", "YouSuck!", 0);
		// mallory has no entry in the user map, so the outer key check fails and no rule appears.
		awaitLog("successfullLogin=false\nouterKeyAuthFail=mallory");
		assertFalse(ruleStands());
	}

	@Test
	public void wrongWordOrStaleKnockFailsInnerKey() throws Exception {
		knock("alice", "Wrong", 0);
		awaitLog("successfullLogin=false\ninnerKeyAuthFail=Wrong");
		// Two minutes old, far beyond the clockDriftAllowance of 1 in the conf.
		knock("alice", "YouSuck!", 120000);
		awaitLog("successfullLogin=false\ninnerKeyAuthFail=YouSuck!");
		assertFalse(ruleStands());
	}

	@Test
	public void futureOrReplayedKnockFailsInnerKey() throws Exception {
		String failed = "successfullLogin=false\ninnerKeyAuthFail=YouSuck!";
		// Another test may already have logged this same line, so only new occurrences are
		// counted.
		int before = logged(failed);
		knock("alice", "YouSuck!", -120000);
		awaitLog(failed, before + 1);
		byte[] sent = knock("alice", "YouSuck!", 0);
		assertTrue("rule inserted", awaitRule(true));
		assertTrue("rule removed", awaitRule(false));
		// Resends the exact bytes that opened the port; the replay must fail even though its
		// timestamp is still fresh.
		send(sent);
		awaitLog(failed, before + 2);
		assertFalse(ruleStands());
	}
}
