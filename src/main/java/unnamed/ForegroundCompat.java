package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public class ForegroundCompat {
    // the type is the foregroundServiceType that the manifest declares
    public static void start(Service service, Notification notification) {
        // 1642 is also the id the service's later notifications are posted under.
        service.startForeground(1642, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    }
}
