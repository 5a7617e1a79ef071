/*
 * Stand-in for Jpcap 0.7's jpcap.packet.Packet, which no registry serves: the IP packet
 * that JpcapCaptor hands to a PacketReceiver, with only what vpn.SimpleSPA reads.
 */
package jpcap.packet;

import java.net.InetAddress;

public class Packet {

	/** the bytes after the transport header (the UDP payload) */
	public byte[] data;
	private final InetAddress src;
	private final InetAddress dst;

	public Packet(InetAddress src, InetAddress dst, byte[] data) {
		this.src = src;
		this.dst = dst;
		this.data = data;
	}

	/** sender and receiver the way Jpcap prints an IP packet: "/src->/dst" */
	public String toString() {
		return "/" + src.getHostAddress() + "->/" + dst.getHostAddress();
	}
}
