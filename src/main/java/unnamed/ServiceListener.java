package unnamed;

import android.app.PendingIntent;

/**
 * A client bound to the service; clients hand it in through the service's listeners.
 */
public interface ServiceListener {
    PendingIntent getContentIntent(int requestCode);

    /**
     * A listener that originated an update can be left out of its delivery.
     */
    void onStateEvent(StateEvent event);

    void onLogEntry(LogEntry entry);
}
