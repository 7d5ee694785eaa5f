// Stand-in for the OpenVPN 3 core (see README): the settings a client hands to the core.
package net.openvpn.ovpn3;

public class ClientAPI_Config {
    public String content, serverOverride, protoOverride, ipv6, compressionMode, privateKeyPassword,
            tlsVersionMinOverride, guiVersion, externalPkiAlias, proxyHost, proxyPort, proxyUsername,
            proxyPassword;
    public boolean info, tunPersist, googleDnsFallback, forceAesCbcCiphersuites, altProxy, disableClientCert,
            proxyAllowCleartextAuth;
    public int connTimeout;

    public void setContent(String value) { content = value; }
    public void setInfo(boolean value) { info = value; }
    public void setServerOverride(String value) { serverOverride = value; }
    public void setProtoOverride(String value) { protoOverride = value; }
    public void setIpv6(String value) { ipv6 = value; }
    public void setConnTimeout(int value) { connTimeout = value; }
    public void setCompressionMode(String value) { compressionMode = value; }
    public void setPrivateKeyPassword(String value) { privateKeyPassword = value; }
    public void setTunPersist(boolean value) { tunPersist = value; }
    public void setGoogleDnsFallback(boolean value) { googleDnsFallback = value; }
    public void setForceAesCbcCiphersuites(boolean value) { forceAesCbcCiphersuites = value; }
    public void setAltProxy(boolean value) { altProxy = value; }
    public void setTlsVersionMinOverride(String value) { tlsVersionMinOverride = value; }
    public void setGuiVersion(String value) { guiVersion = value; }
    public void setDisableClientCert(boolean value) { disableClientCert = value; }
    public void setExternalPkiAlias(String value) { externalPkiAlias = value; }
    public void setProxyHost(String value) { proxyHost = value; }
    public void setProxyPort(String value) { proxyPort = value; }
    public void setProxyUsername(String value) { proxyUsername = value; }
    public void setProxyPassword(String value) { proxyPassword = value; }
    public void setProxyAllowCleartextAuth(boolean value) { proxyAllowCleartextAuth = value; }
}
