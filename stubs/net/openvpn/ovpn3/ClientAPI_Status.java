// Stand-in for the OpenVPN 3 core (see README): the outcome of a core call.
package net.openvpn.ovpn3;

public class ClientAPI_Status {
    public boolean error;
    public String message = "";

    public boolean getError() { return error; }
    public void setError(boolean value) { error = value; }
    public String getMessage() { return message; }
    public void setMessage(String value) { message = value; }
}
