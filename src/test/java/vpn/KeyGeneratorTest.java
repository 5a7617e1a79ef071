/*
 * Checks that KeyGenerator, run against a test conf, writes a Java-serialized key pair into the
 * temporary folder whose public key seals a message that the private key opens again under RSA
 * with PKCS#1 padding.
 */
package vpn;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.security.Key;

import javax.crypto.Cipher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeyGeneratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Deserializes a key by file name from the temporary folder, where the conf points both key
	 * directories.
	 */
	private Key read(String name) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(tmp.getRoot(), name)))) {
			return (Key) in.readObject();
		}
	}

	@Test
	public void writesAWorkingKeyPair() throws Exception {
		// Port 0 and an empty blank field still give a complete conf, since only key names matter
		// here.
		new KeyGenerator(TestConf.write(tmp.getRoot(), 0, ""), "alicePriv", "alicePub").run();

		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, read("alicePub"));
		byte[] sealed = cipher.doFinal("YouSuck!_1".getBytes());
		cipher.init(Cipher.DECRYPT_MODE, read("alicePriv"));
		assertEquals("YouSuck!_1", new String(cipher.doFinal(sealed)));
	}
}
