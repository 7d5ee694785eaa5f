// Stand-in for the OpenVPN 3 core (see README): the tunnel's traffic counters.
package net.openvpn.ovpn3;

public class ClientAPI_TransportStats {
    public long bytesIn, bytesOut;
    public int lastPacketReceived = -1;

    public long getBytesIn() { return bytesIn; }
    public long getBytesOut() { return bytesOut; }
    public int getLastPacketReceived() { return lastPacketReceived; }
}
