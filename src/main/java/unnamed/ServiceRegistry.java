package unnamed;

import android.net.VpnService;

import cloud.elvilio.vpn.service.OpenVPNService;

/**
 * The live service, for code that reaches it statically.
 */
public class ServiceRegistry {
    /**
     * Static, so a value outlives any one service until it is reset.
     */
    public static VpnService vpnService;
    public static OpenVPNService service;
}
