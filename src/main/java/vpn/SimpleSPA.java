/*
 * Entry point of the listener. run parses the conf file, fills the shared ConfBean, and stops with
 * a log entry for each setting left null or empty. It then captures traffic on the configured
 * interface, filtered to the listener port. receivePacket turns each packet's source address and
 * payload into strings and starts a PacketReader thread for them.
 */
package vpn;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jpcap.JpcapCaptor;
import jpcap.NetworkInterface;
import jpcap.PacketReceiver;
import jpcap.packet.Packet;

public class SimpleSPA implements Runnable, PacketReceiver {

	String confFileLocation = "";
	Map<String, String> confMap = new HashMap<String, String>();
	List<String> unsetFields = new ArrayList<String>();
	
	public SimpleSPA() {

	}
	public SimpleSPA(String fileLocation) {
		confFileLocation = fileLocation;
	}
	public void receivePacket(Packet packet) {
		// Each payload byte becomes two lowercase hex digits, the form PacketReader decodes.
		String[] params = {parseIP(packet), printBytesAsHex(packet.data), confFileLocation};
		PacketReader.main(params);
	}
	
	/**
	 * Takes the packet's toString text before the first "->" and returns what follows its first
	 * "/". Any failure prints the error and returns an empty string.
	 */
	public String parseIP(Packet _packet) {
		String ret = "";
		try {
			String[] firstSplit = _packet.toString().split("(->)");
			String[] secondSplit = firstSplit[0].split("/");
			ret = secondSplit[1];
		}
		catch(Exception e) {
			System.out.println(e.toString());

		}
		return ret;
	}
	
	private String printBytesAsHex(byte[] buffer) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < buffer.length; i++) {
			sb.append(toHexString(buffer[i],2));
		}
		return sb.toString();
	}
	private String toHexString(long n, int length) {
		String result = "";
		for(int i = 0; i < length; i++) {
			result = Integer.toHexString((int)n & 0xf) + result;
			n >>>= 4;   // unsigned bitwise right shift by 4 bits
		}
		return result;
	}

	public void parseConf(String fileLocation) throws Exception {
		BufferedReader bfr = new BufferedReader(new FileReader(fileLocation));
		while(bfr.ready()) {
			StringBuffer sb = new StringBuffer();
			String line = bfr.readLine();
			for(int i = 0; i < line.length(); i++) {
				if(line.charAt(i) != '#')				
					sb.append(line.charAt(i));
				else
					break;
			}
			if(Pattern.matches("^(.)+(=)(.)+$", sb.toString())) {
				String[] sa = sb.toString().split("=");
				confMap.put(sa[0].trim(), sa[1].trim());
			}
		}
		bfr.close();
	}

	public void run() {

		try {
			parseConf(confFileLocation);
			ConfBean cb = ConfBean.getInstance();
			Class c = cb.getClass();
			Field[] confFields = c.getFields();
			for(Field f: confFields) {
				f.set(cb,confMap.get(f.getName()));
			}
			for(Field f: confFields) {
				if(confMap.get(f.getName()) == null)
					unsetFields.add(f.getName());
				else if(confMap.get(f.getName()).equals(""))
					unsetFields.add(f.getName());
			}
			
			// Obtained only after the fields are filled, since the logger's constructor reads
			// logFile.
			SimpleLogger logger = SimpleLogger.getInstance();
			if(!unsetFields.isEmpty()) {
				for(String s: unsetFields) {
					logger.logMessage("Error in conf file, " + s + " not set to a value");
					System.out.println(s + " was not set in the conf file....quitting");
				}
				// Caught below, so the thread ends before any capture device is opened.
				throw new Exception();
			}

			// construct the capture device from the interface name given in the conf file
			NetworkInterface device = new NetworkInterface(cb.getInterfaceOfListener(),"",false,"","",null,null);
			// The arguments are snapshot length 65535, non-promiscuous mode and a 20 ms read
			// timeout.
			JpcapCaptor captor = JpcapCaptor.openDevice(device, 65535, false, 20);
			captor.setFilter("src or dst port "+cb.getPortOfListener(), true);
			logger.logMessage("Jpcap running!");
			// A count of -1 loops until the capture ends. The fresh receiver needs no conf path
			// because all settings live in ConfBean.
			captor.loopPacket(-1, new SimpleSPA());
			captor.close();

		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}


	public static void main(String[] args) {

		Thread t = new Thread(new SimpleSPA(args[0]));
		t.start();
	}

}
