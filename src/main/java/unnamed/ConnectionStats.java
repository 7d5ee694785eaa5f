/*
 * Byte totals each way, a duration and a last-packet-received value.
 */
package unnamed;

public class ConnectionStats {
    public long bytesIn, bytesOut;
    public int duration, lastPacketReceived;
}
