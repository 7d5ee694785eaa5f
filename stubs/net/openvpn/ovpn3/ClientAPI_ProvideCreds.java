// Stand-in for the OpenVPN 3 core (see README): the credentials a client hands to the core.
package net.openvpn.ovpn3;

public class ClientAPI_ProvideCreds {
    public String username, password, response, dynamicChallengeCookie;
    public boolean cachePassword, replacePasswordWithSessionID;

    public void setUsername(String value) { username = value; }
    public void setPassword(String value) { password = value; }
    public void setResponse(String value) { response = value; }
    public void setDynamicChallengeCookie(String value) { dynamicChallengeCookie = value; }
    public void setCachePassword(boolean value) { cachePassword = value; }
    public void setReplacePasswordWithSessionID(boolean value) { replacePasswordWithSessionID = value; }
}
