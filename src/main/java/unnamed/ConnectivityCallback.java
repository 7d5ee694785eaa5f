/*
 * Network callback that keeps the NetworkMonitor it was built with and overrides no callback
 * method.
 */
package unnamed;

import android.net.ConnectivityManager;

public class ConnectivityCallback extends ConnectivityManager.NetworkCallback {
    public final NetworkMonitor monitor;

    public ConnectivityCallback(NetworkMonitor monitor) {
        this.monitor = monitor;
    }
}
