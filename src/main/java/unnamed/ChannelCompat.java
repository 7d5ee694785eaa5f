package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The notification channel of the service's ongoing notification.
 */
public class ChannelCompat {
    public static final String CHANNEL_ID = "openvpn_service";

    public static void setChannel(Notification.Builder builder) {
        builder.setChannelId(CHANNEL_ID);
    }

    /**
     * The channel id is fixed, so every builder and channel share it. IMPORTANCE_LOW posts the
     * notification without sound.
     */
    public static NotificationChannel createChannel(String name) {
        return new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }

    // no sound, vibration or badge for an ongoing notification
    public static void configureChannel(NotificationChannel channel) {
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
    }
}
