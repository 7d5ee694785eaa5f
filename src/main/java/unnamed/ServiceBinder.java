package unnamed;

import android.os.Binder;

import cloud.elvilio.vpn.service.OpenVPNService;

/**
 * What a client bound with the BIND action gets: the service itself.
 */
public class ServiceBinder extends Binder {
    /**
     * The client gets the service object itself, which works only inside the same process.
     */
    public final OpenVPNService service;

    public ServiceBinder(OpenVPNService service) {
        this.service = service;
    }
}
