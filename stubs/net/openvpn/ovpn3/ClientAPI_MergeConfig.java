// Stand-in for the OpenVPN 3 core (see README): a profile with the files it names inlined.
package net.openvpn.ovpn3;

public class ClientAPI_MergeConfig {
    public String status, profileContent, basename, errorText = "";

    public String getStatus() { return status; }
    public String getProfileContent() { return profileContent; }
    public String getBasename() { return basename; }
    public String getErrorText() { return errorText; }
}
