// Stand-in for the OpenVPN 3 core (see README): what evaluating a profile found.
package net.openvpn.ovpn3;

public class ClientAPI_EvalConfig {
    public boolean error, autologin, externalPki;
    public String message = "", host, port, proto, proxyHost, proxyPort;

    public boolean getError() { return error; }
    public String getMessage() { return message; }
    public boolean getAutologin() { return autologin; }
    public boolean getExternalPki() { return externalPki; }
}
