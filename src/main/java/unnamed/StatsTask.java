package unnamed;

import java.util.TimerTask;

import cloud.elvilio.vpn.service.OpenVPNService;

/**
 * Asks the service to refresh the traffic totals (message 99) while its event is still the last
 * state.
 */
public class StatsTask extends TimerTask {
    public final OpenVPNService service;
    public final StateEvent event;

    public StatsTask(OpenVPNService service, StateEvent event) {
        this.service = service;
        this.event = event;
    }

    @Override
    public void run() {
        // Identity check: once another state replaces this event, the task cancels itself and
        // stops posting.
        if (service.lastState == event)
            service.handler.sendEmptyMessage(99);
        else
            cancel();
    }
}
