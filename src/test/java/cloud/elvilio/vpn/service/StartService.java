/*
 * Drives OpenVPNService under Robolectric by sending it three start intents in turn: import the
 * profile file named by the profile system property, connect with the imported profile and
 * optional credentials, then disconnect. After each intent the main looper is idled so work the
 * service posted to it runs before the test reads pinnedState, lastState, connected or logHistory.
 * The log history is printed in two slices, before and after the disconnect.
 */
package cloud.elvilio.vpn.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.LogEntry;

/**
 * The start: plays the host's part for OpenVPNService, as Android would with intents.
 * mvn -B test -Dtest=StartService -Dprofile=PATH [-Dusername=U -Dpassword=P]
 */
@RunWith(RobolectricTestRunner.class)
public class StartService {
    private static final String TAG = "net.openvpn.openvpn";

    @Test
    public void start() throws InterruptedException {
        // create() runs the service's onCreate; later intents go straight to onStartCommand rather
        // than through Robolectric's own start path.
        final OpenVPNService service = Robolectric.buildService(OpenVPNService.class).create().get();
        final Intent importIntent = new Intent(TAG + ".ACTION_IMPORT_PROFILE_VIA_PATH");
        importIntent.putExtra(TAG + ".PATH", System.getProperty("profile"));
        service.onStartCommand(importIntent, 0, 1);
        // Runs the tasks the import posted to the main looper, so pinnedState is set before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        // the import reports the imported profile's name
        if (service.pinnedState != null && service.pinnedState.name.equals("PROFILE_IMPORT_SUCCESS")) {
            final Intent connect = new Intent(TAG + ".CONNECT");
            connect.putExtra(TAG + ".PROFILE", service.pinnedState.message);
            // Without -Dusername or -Dpassword, getProperty gives null and the extra is put as
            // null.
            connect.putExtra(TAG + ".USERNAME", System.getProperty("username"));
            connect.putExtra(TAG + ".PASSWORD", System.getProperty("password"));
            service.onStartCommand(connect, 0, 2);
            // Polls every 50 ms for up to 30 s, idling the looper each time so posted state
            // changes land. The loop ends early once connected turns false or lastState is
            // CONNECTED. Being a do-while, it always waits and idles at least once.
            final long deadline = System.currentTimeMillis() + 30000;
            do {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            } while (service.connected && (service.lastState == null || !service.lastState.name.equals("CONNECTED"))
                    && System.currentTimeMillis() < deadline);
        }
        // printed is the number of entries shown so far, so the second print shows only the
        // entries the disconnect added.
        final int printed = print(0, service);

        final Intent disconnect = new Intent(TAG + ".DISCONNECT");
        disconnect.putExtra(TAG + ".STOP", true);
        service.onStartCommand(disconnect, 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        print(printed, service);
    }

    // prints the log history from entry number from on, and returns its length
    private static int print(int from, OpenVPNService service) {
        // i counts every entry, not just the printed ones, so the return value is the full history
        // length even when from is past it.
        int i = 0;
        for (LogEntry entry : service.logHistory)
            if (i++ >= from)
                System.out.println(entry.text);
        return i;
    }
}
