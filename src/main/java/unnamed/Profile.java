/*
 * Describes one loaded profile and carries its per-connection state: a pending dynamic challenge
 * and a proxy context. Each of these is dropped once its expiresAt, measured on the
 * elapsedRealtime clock, has passed. The constructor takes the external PKI flag from the core's
 * evaluation of the file. It also reads any saved key alias from the service settings under the
 * profile's name.
 */
package unnamed;

import android.os.SystemClock;

import cloud.elvilio.vpn.service.OpenVPNService;

import net.openvpn.ovpn3.ClientAPI_EvalConfig;

/**
 * A profile file: "bundled" in the assets or "imported" into the files dir.
 */
public class Profile {
    public final OpenVPNService service;
    public final String location;
    public final String storedFilename;
    public final String name;
    public final boolean bundled;
    public final boolean externalPki;
    public String epkiAlias;
    public DynamicChallenge dynamicChallenge;
    public ProxyContext proxyContext;

    public Profile(OpenVPNService service, String location, String filename, boolean bundled, ClientAPI_EvalConfig ec) {
        this.service = service;
        this.location = location;
        this.storedFilename = filename;
        // A valid filename loses its five-character ".ovpn" suffix, so "one.ovpn" gives "one"; any
        // other filename is used whole as the name.
        this.name = ProfileUtil.isValidFilename(filename) ? filename.substring(0, filename.length() - 5) : filename;
        this.bundled = bundled;
        this.externalPki = ec.getExternalPki();
        this.epkiAlias = service.settings.getProfileString(name, "epki_alias");
    }

    public String getFilename() {
        return storedFilename;
    }

    public boolean isDeletable() {
        return !bundled;
    }

    public void purgeExpiredChallenge() {
        // The expiry check happens only when this is called, so a stale challenge stays in place
        // until then.
        if (dynamicChallenge != null && SystemClock.elapsedRealtime() > dynamicChallenge.expiresAt)
            dynamicChallenge = null;
    }

    /**
     * An expiresAt of zero means the context never expires. With create true, an expired or absent
     * context is replaced by a new one; with create false, the result can be null.
     */
    public ProxyContext getProxyContext(boolean create) {
        if (proxyContext != null && proxyContext.expiresAt != 0 && SystemClock.elapsedRealtime() > proxyContext.expiresAt)
            proxyContext = null;
        if (proxyContext == null && create)
            proxyContext = new ProxyContext();
        return proxyContext;
    }

    @Override
    public String toString() {
        return String.format("PROFILE: name=%s location=%s file=%s epki_alias=%s", name, location, storedFilename, epkiAlias);
    }
}
