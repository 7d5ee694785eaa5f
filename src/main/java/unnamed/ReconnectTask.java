/*
 * Runnable that repeats a connect. It hands the stored intent to connectFromIntent, together with
 * the flag saying whether this replay follows submitted proxy credentials.
 */
package unnamed;

import android.content.Intent;

import cloud.elvilio.vpn.service.OpenVPNService;

public class ReconnectTask implements Runnable {
    public final OpenVPNService service;
    public final Intent intent;
    public final boolean proxyCredsReplay;

    public ReconnectTask(OpenVPNService service, Intent intent, boolean proxyCredsReplay) {
        this.service = service;
        this.intent = intent;
        this.proxyCredsReplay = proxyCredsReplay;
    }

    @Override
    public void run() {
        service.connectFromIntent("net.openvpn.openvpn", intent, proxyCredsReplay);
    }
}
