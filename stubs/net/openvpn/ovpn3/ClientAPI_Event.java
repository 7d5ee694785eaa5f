// Stand-in for the OpenVPN 3 core (see README): an event the core reports to its client.
package net.openvpn.ovpn3;

public class ClientAPI_Event {
    public String name, info = "";
    public boolean error;

    public String getName() { return name; }
    public String getInfo() { return info; }
    public boolean getError() { return error; }
}
