/*
 * Keeps the context and listener for network watching, and a network callback once one is set.
 * getConnectivityManager looks up the system connectivity service from the stored context on every
 * call.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkMonitor {
    public final Context context;
    public final NetworkStateListener listener;
    public ConnectivityManager.NetworkCallback networkCallback;

    public NetworkMonitor(Context context, NetworkStateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
