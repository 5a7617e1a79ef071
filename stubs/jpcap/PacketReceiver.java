/*
 * Stand-in for Jpcap 0.7's jpcap.PacketReceiver, which no registry serves:
 * JpcapCaptor.loopPacket hands each captured packet to it.
 */
package jpcap;

import jpcap.packet.Packet;

public interface PacketReceiver {

	void receivePacket(Packet packet);
}
