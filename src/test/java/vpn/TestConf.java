/*
 * Writes a SimpleSPA conf into a test's folder and reads the listener's log back from there.
 */
package vpn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** A SimpleSPA conf in a test's folder: keys, user map and log all in that folder. */
class TestConf {

	/**
	 * Returns the conf path; blankField names one field to leave empty, and "" leaves all set
	 * because no field starts with "=".
	 */
	static String write(File dir, int port, String blankField) throws IOException {
		String[] fields = {"interfaceOfListener=lo", "portOfListener=" + port,
				"fileLocationOfUserMap=" + dir + "/users.map", "fileLocationOfOuterPrivKey=" + dir,
				"nameOfMasterPrivKey=masterPriv", "openPortAllowanceTime=3", "sshServerPort=2222",
				"clockDriftAllowance=1", "logFile=" + dir + "/spa.log", "privKeyDir=" + dir, "pubKeyDir=" + dir};
		StringBuilder sb = new StringBuilder("# test conf\n");
		for (String field : fields)
			sb.append(field.startsWith(blankField + "=") ? blankField + "=" : field).append('\n');
		File conf = new File(dir, "spa.conf");
		Files.write(conf.toPath(), sb.toString().getBytes());
		return conf.getPath();
	}

	static String log(File dir) throws IOException {
		File log = new File(dir, "spa.log");
		// Gives an empty string before the log exists, so polls read no matches instead of
		// failing.
		return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
	}
}
