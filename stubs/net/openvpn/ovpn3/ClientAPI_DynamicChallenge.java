// Stand-in for the OpenVPN 3 core (see README): a parsed CRV1 challenge.
package net.openvpn.ovpn3;

public class ClientAPI_DynamicChallenge {
    public String challenge;
    public boolean echo, responseRequired;

    public String getChallenge() { return challenge; }
    public boolean getEcho() { return echo; }
    public boolean getResponseRequired() { return responseRequired; }
}
