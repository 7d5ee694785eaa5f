package unnamed;

import android.content.Context;

/**
 * The tunnel settings (SSH_PORT, SSL_PORT, TUNNEL_TYPE, ...), one instance per process.
 */
public class AppSettings {
    public static AppSettings instance;

    public PrefsStore prefs;

    /**
     * Synchronized so concurrent first calls share one instance. The store is built on the
     * application context, so no activity is held.
     */
    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings();
            instance.prefs = new PrefsStore(context.getApplicationContext());
        }
        return instance;
    }
}
