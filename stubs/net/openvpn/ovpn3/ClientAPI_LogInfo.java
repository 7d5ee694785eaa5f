// Stand-in for the OpenVPN 3 core (see README): a log line the core hands to its client.
package net.openvpn.ovpn3;

public class ClientAPI_LogInfo {
    public String text;

    public String getText() { return text; }
}
