/*
 * Thin wrapper over the default SharedPreferences of the given context. Each read returns the
 * stored value or the caller's default, and each write uses a fresh editor.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default SharedPreferences.
 */
public class PrefsStore {
    public final SharedPreferences prefs;

    public PrefsStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public void putString(String key, String value) {
        // apply saves in the background, but a read made right after it already sees the new value
        // in memory.
        prefs.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
