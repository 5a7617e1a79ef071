/*
 * Stand-in for Jpcap 0.7's jpcap.NetworkInterface, which no registry serves: only the
 * constructor that vpn.SimpleSPA calls. JpcapCaptor opens the device by its name.
 */
package jpcap;

public class NetworkInterface {

	public final String name;

	public NetworkInterface(String name, String description, boolean loopback, String datalink_name,
			String datalink_description, byte[] mac_address, Object[] addresses) {
		// Only name is kept; Jpcap keeps every argument.
		this.name = name;
	}
}
