/*
 * Stand-in for Jpcap 0.7's jpcap.JpcapCaptor, which no registry serves: a live capture
 * with the members that vpn.SimpleSPA calls, handed on to pcap4j over the system's libpcap.
 */
package jpcap;

import org.pcap4j.core.BpfProgram.BpfCompileMode;
import org.pcap4j.core.NotOpenException;
import org.pcap4j.core.PacketListener;
import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapNativeException;
import org.pcap4j.core.PcapNetworkInterface.PromiscuousMode;
import org.pcap4j.packet.IpPacket;

import jpcap.packet.Packet;

public class JpcapCaptor {

	private final PcapHandle handle;

	private JpcapCaptor(PcapHandle handle) {
		this.handle = handle;
	}

	public static JpcapCaptor openDevice(NetworkInterface device, int snaplen, boolean promisc, int to_ms)
			throws PcapNativeException {
		return new JpcapCaptor(new PcapHandle.Builder(device.name).snaplen(snaplen)
				.promiscuousMode(promisc ? PromiscuousMode.PROMISCUOUS : PromiscuousMode.NONPROMISCUOUS)
				.timeoutMillis(to_ms).build());
	}

	public void setFilter(String condition, boolean optimize) throws PcapNativeException, NotOpenException {
		handle.setFilter(condition, optimize ? BpfCompileMode.OPTIMIZE : BpfCompileMode.NONOPTIMIZE);
	}

	/** hands each captured IP packet to the receiver; count -1 captures until the capture ends */
	public void loopPacket(int count, PacketReceiver receiver)
			throws PcapNativeException, NotOpenException, InterruptedException {
		handle.loop(count, (PacketListener) captured -> {
			IpPacket ip = captured.get(IpPacket.class);
			// Non-IP packets are dropped here, unlike Jpcap, which hands every captured packet to
			// the receiver.
			if (ip == null)
				return;
			org.pcap4j.packet.Packet transport = ip.getPayload();
			org.pcap4j.packet.Packet payload = transport == null ? null : transport.getPayload();
			receiver.receivePacket(new Packet(ip.getHeader().getSrcAddr(), ip.getHeader().getDstAddr(),
					payload == null ? new byte[0] : payload.getRawData()));
		});
	}

	public void close() {
		handle.close();
	}
}
