/*
 * Runs connect on the calling thread and turns the status it returns into state reports. A failed
 * status becomes either the state its message names or CORE_THREAD_ERROR. Success and failure
 * alike then clear parent.connected and report CORE_THREAD_INACTIVE. Each core event becomes a
 * state report, with flag 1 when the event is an error. Log lines reach the service only through
 * its handler, as message 2.
 */
package unnamed;

import cloud.elvilio.vpn.service.OpenVPNService;

import net.openvpn.ovpn3.ClientAPI_Event;
import net.openvpn.ovpn3.ClientAPI_LogInfo;
import net.openvpn.ovpn3.ClientAPI_OpenVPNClient;
import net.openvpn.ovpn3.ClientAPI_Status;

/**
 * Runs the core's connect on its own thread and hands the core's events and log lines to the
 * service.
 */
public class ClientThread extends ClientAPI_OpenVPNClient implements Runnable {
    public boolean started;
    public OpenVPNService parent;
    public StateEvent pendingState;
    public Thread thread;

    @Override
    public void run() {
        threadDone(connect());
    }

    public void threadDone(ClientAPI_Status status) {
        if (status.getError()) {
            final String message = status.getMessage();
            // An error message that is itself a known state name is reported as that state; any
            // other message is carried by CORE_THREAD_ERROR.
            if (parent.stateInfo.containsKey(message))
                parent.reportState(message, 1, null);
            else
                parent.reportState("CORE_THREAD_ERROR", 1, message);
        }
        // Runs whether or not connect failed, so connected is false whenever connect has returned.
        parent.connected = false;
        parent.reportState("CORE_THREAD_INACTIVE", OpenVPNService.NO_FLAGS, null);
    }

    @Override
    public void event(ClientAPI_Event event) {
        parent.reportState(event.getName(), event.getError() ? 1 : OpenVPNService.NO_FLAGS, event.getInfo());
    }

    @Override
    public void log(ClientAPI_LogInfo logInfo) {
        final LogEntry entry = new LogEntry();
        entry.text = logInfo.getText();
        // Posted to the service handler rather than handled on the core thread that called log.
        parent.handler.sendMessage(parent.handler.obtainMessage(2, entry));
    }
}
