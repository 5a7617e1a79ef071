/*
 * Holds the runtime settings as public string fields in one shared instance. SimpleSPA.run and
 * KeyGenerator.run fill it by reflection, copying each conf-file value whose key exactly matches a
 * public field name. PacketReader and SimpleLogger then read the values through the getters, and
 * each consumer parses numeric settings itself.
 */
package vpn;

public class ConfBean {

	/**
	 * These public fields are what Class.getFields hands the reflective loaders, so a new public
	 * field becomes a required conf key, because SimpleSPA will not start while any field is null
	 * or empty. A key missing from the file leaves its field null, replacing the empty default.
	 */
	public String interfaceOfListener = "";
	public String portOfListener = "";
	public String fileLocationOfUserMap = "";
	public String fileLocationOfOuterPrivKey = "";
	/**
	 * PacketReader reads this as whole seconds to keep the port open, and reads
	 * clockDriftAllowance below as minutes.
	 */
	public String openPortAllowanceTime = "";
	public String sshServerPort = "";
	public String logFile = "";
	public String privKeyDir = "";
	public String pubKeyDir = "";
	public String clockDriftAllowance = "";
	public String nameOfMasterPrivKey = "";
	/**
	 * Created eagerly when the class loads. Because it is private, getFields skips it, so the
	 * loaders never overwrite it.
	 */
	private static ConfBean cb = new ConfBean();
	
	public static ConfBean getInstance() {
		return cb;
	}

	private ConfBean() {
		
	}
	public String getInterfaceOfListener() {
		return interfaceOfListener;
	}
	public void setInterfaceOfListener(String interfaceOfListener) {
		this.interfaceOfListener = interfaceOfListener;
	}
	public String getPortOfListener() {
		return portOfListener;
	}
	public void setPortOfListener(String portOfListener) {
		this.portOfListener = portOfListener;
	}
	public String getFileLocationOfUserMap() {
		return fileLocationOfUserMap;
	}
	public void setFileLocationOfUserMap(String fileLocationOfUserMap) {
		this.fileLocationOfUserMap = fileLocationOfUserMap;
	}
	public String getFileLocationOfOuterPrivKey() {
		return fileLocationOfOuterPrivKey;
	}
	public void setFileLocationOfOuterPrivKey(String fileLocationOfOuterPrivKey) {
		this.fileLocationOfOuterPrivKey = fileLocationOfOuterPrivKey;
	}
	public String getOpenPortAllowanceTime() {
		return openPortAllowanceTime;
	}
	public void setOpenPortAllowanceTime(String openPortAllowanceTime) {
		this.openPortAllowanceTime = openPortAllowanceTime;
	}
	public String getSshServerPort() {
		return sshServerPort;
	}
	public void setSshServerPort(String sshServerPort) {
		this.sshServerPort = sshServerPort;
	}
	public String getLogFile() {
		return logFile;
	}
	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}
	public String getPrivKeyDir() {
		return privKeyDir;
	}
	public void setPrivKeyDir(String privKeyDir) {
		this.privKeyDir = privKeyDir;
	}
	public String getPubKeyDir() {
		return pubKeyDir;
	}
	public void setPubKeyDir(String pubKeyDir) {
		this.pubKeyDir = pubKeyDir;
	}
	
	public String getClockDriftAllowance() {
		return clockDriftAllowance;
	}

	public void setClockDriftAllowance(String clockDriftAllowance) {
		this.clockDriftAllowance = clockDriftAllowance;
	}
	
	public String getNameOfMasterPrivKey() {
		return nameOfMasterPrivKey;
	}

	public void setNameOfMasterPrivKey(String nameOfMasterPrivKey) {
		this.nameOfMasterPrivKey = nameOfMasterPrivKey;
	}
	
}
