/*
 * Checks one captured knock and, if it passes, opens the SSH port to the sender for a time. The
 * second half of the hex payload, decrypted with the master private key, must be a user name
 * listed in the user map. The first half, decrypted with that user's own private key, must hold
 * the expected tag and a fresh, unused millisecond timestamp. Success inserts an iptables rule,
 * sleeps, then removes it. Every outcome except an exception is logged.
 */
package vpn;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.security.Key;
import java.security.Security;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PacketReader implements Runnable{
	String srcIp;
	String payLoad;
	String loginInstance;
	/**
	 * Replay cache shared by all reader threads. Each entry maps user name plus timestamp to that
	 * timestamp, and the cache is only touched inside the synchronized firstUse.
	 */
	private static final Map<String, Long> usedKnocks = new HashMap<String, Long>();
	
	public PacketReader(String ip, String udpPayload) {
		srcIp = ip;
		payLoad = udpPayload;
	}

	/**
	 * Splits each line on '=' into a user name and a key file path, both kept verbatim with no
	 * trimming or comment handling. A line without '=' or with an empty value is skipped, and run
	 * rereads the file for every packet.
	 */
	private Map getUserKeyMap(String fileLocation) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		BufferedReader bfr = new BufferedReader(new FileReader(fileLocation));
		while(bfr.ready()) {
			String line = bfr.readLine();
			String[] sa = line.split("=");
			if(sa.length > 1)
				map.put(sa[0], sa[1]);
		}
		bfr.close();
		return map;
		
	}
	
	/**
	 * Drops every entry older than limit, then records this knock. put returns null only for an
	 * unseen key, so only the first of two identical knocks is accepted. Pruning is harmless
	 * because a knock older than limit fails the time test before reaching here.
	 */
	private static synchronized boolean firstUse(String knock, Long time, Long limit) {
		usedKnocks.values().removeIf(t -> t < limit);
		return usedKnocks.put(knock, time) == null;
	}

	private String byteArrayToString(byte[] buffer) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < buffer.length; i++) 
			sb.append((char)buffer[i]);
		return sb.toString();
	}

	private String parseTime(Long time) {
		DateFormat df = new SimpleDateFormat("MM.dd.yyyy - HH:mm:ss");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return df.format(calendar.getTime());
	}

	public void run() {

		try {
			
			ConfBean cb = ConfBean.getInstance();
			SimpleLogger logger = SimpleLogger.getInstance();
			Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
			Map<String, String> map = getUserKeyMap(cb.getFileLocationOfUserMap());
			int payLoadLength = payLoad.length();
			// Both halves must be the same size. With 1024-bit keys each ciphertext is 128 bytes,
			// so a 512-character payload gives 256 hex characters per half.
			String innerPayLoad = payLoad.substring(0, payLoadLength/2);
			String outerPayLoad = payLoad.substring(payLoadLength/2, payLoadLength);
			byte[] outerPayLoadArray = new byte[outerPayLoad.length()/2];
			for(int i = 0; i < outerPayLoadArray.length; i++)
				outerPayLoadArray[i] = (byte)(Integer.parseInt(outerPayLoad.substring(i*2, i*2+2), 16));
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(cb.getFileLocationOfOuterPrivKey()+"/"+cb.getNameOfMasterPrivKey()));
			Key outerPrivKey = (Key)in.readObject();
			in.close();
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
			cipher.init(Cipher.DECRYPT_MODE, outerPrivKey);
			byte[] plainText = cipher.doFinal(outerPayLoadArray);
			String authAttempt = byteArrayToString(plainText);
			if(map.containsKey(authAttempt)) {
				byte[] innerPayLoadArray = new byte[innerPayLoad.length()/2];
				for(int i = 0; i < innerPayLoadArray.length; i++)
					innerPayLoadArray[i] = (byte)(Integer.parseInt(innerPayLoad.substring(i*2, i*2+2), 16));
				ObjectInputStream innerKeyStream = new ObjectInputStream(new FileInputStream(map.get(authAttempt)));
				Key innerPrivKey = (Key)innerKeyStream.readObject();
				innerKeyStream.close();
				cipher.init(Cipher.DECRYPT_MODE, innerPrivKey);
				byte[] innerText = cipher.doFinal(innerPayLoadArray);
				String innerAuthAttempt = byteArrayToString(innerText);
				String[] saInner = innerAuthAttempt.split("_");
				// A plaintext without '_' throws here and ends in the catch, so nothing is logged.
				Long time = new Long(saInner[1]);
				// Appending "000" multiplies by 1000, and the extra *60 below makes the setting
				// minutes. For example, "5" gives 5000, then 300000 ms, so the window runs from
				// five minutes before now to five minutes after.
				int allowanceTime = Integer.parseInt(cb.getClockDriftAllowance()+"000");
				Long limit = (System.currentTimeMillis() - allowanceTime*60);
			
				// firstUse comes last in the && chain, so only knocks that pass the tag and time
				// checks are recorded.
				if(saInner[0].equals("YouSuck!") && time >= limit && time <= System.currentTimeMillis() + allowanceTime*60
						&& firstUse(authAttempt+"_"+time, time, limit)) {
					loginInstance = "\nuserName="+authAttempt+"\n";
					loginInstance += "srcIP="+srcIp+"\n";
					loginInstance += "successfullLogin=true\n";
					loginInstance += "receivedTime="+parseTime(time)+"\n";
					loginInstance += "limitTime="+parseTime(limit)+"\n";
					logger.logMessage(loginInstance);
					// Deleting any identical rule first keeps a repeated knock from stacking
					// duplicate rules, which the single delete below would otherwise leave behind.
					String[] commandDeleteInit = {"sh", "-c", "/sbin/iptables -D INPUT -i "+ cb.getInterfaceOfListener() + " -s " + srcIp + " -p tcp --dport "+ cb.getSshServerPort() + " -m state --state NEW,ESTABLISHED,RELATED -j ACCEPT"};
					Process processDeleteInit = Runtime.getRuntime().exec(commandDeleteInit);
					processDeleteInit.waitFor();
					String[] commandInsert = {"sh", "-c", "/sbin/iptables -I INPUT -i "+ cb.getInterfaceOfListener() + " -s " + srcIp + " -p tcp --dport "+ cb.getSshServerPort() + " -m state --state NEW,ESTABLISHED,RELATED -j ACCEPT"};
					Process processInsert = Runtime.getRuntime().exec(commandInsert);
					processInsert.waitFor();
					// Blocks this thread for openPortAllowanceTime seconds. Each packet gets its
					// own thread, so capture goes on meanwhile.
					Thread.sleep(1000 * Integer.parseInt(cb.getOpenPortAllowanceTime()));
					String[] commandDelete = {"sh", "-c", "/sbin/iptables -D INPUT -i "+ cb.getInterfaceOfListener() + " -s " + srcIp + " -p tcp --dport "+ cb.getSshServerPort() + " -m state --state NEW,ESTABLISHED,RELATED -j ACCEPT"};
					Process processDelete = Runtime.getRuntime().exec(commandDelete);
					processDelete.waitFor();
				}
				else {
					loginInstance = "\nuserName="+authAttempt+"\n";
					loginInstance += "srcIP="+srcIp+"\n";
					loginInstance += "successfullLogin=false\n";
					loginInstance += "innerKeyAuthFail="+saInner[0]+"\n";
					logger.logMessage(loginInstance);
					
				}
			}
			else {
				// Reached when the outer plaintext names no user in the map.
				loginInstance = "\nuserName="+authAttempt+"\n";
				loginInstance += "srcIP="+srcIp+"\n";
				loginInstance += "successfullLogin=false\n";
				loginInstance += "outerKeyAuthFail="+authAttempt+"\n";
				logger.logMessage(loginInstance);					
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		Thread t = new Thread(new PacketReader(args[0], args[1]));
		t.start();
	}
}
