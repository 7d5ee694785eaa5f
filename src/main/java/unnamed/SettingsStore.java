/*
 * Reads and writes service settings through PrefsStore; a missing boolean reads as false and a
 * missing string as null. Profile keys get their prefix here, so callers pass only the bare
 * profile name.
 */
package unnamed;

import java.util.ArrayList;

/**
 * The service's settings. A profile's own keys are stored as "profile/<name>/<key>".
 */
public class SettingsStore {
    public final PrefsStore store;

    public SettingsStore(PrefsStore store) {
        this.store = store;
    }

    public boolean getBoolean(String key) {
        return store.getBoolean(key, false);
    }

    public String getString(String key) {
        return store.getString(key, null);
    }

    public void putString(String key, String value) {
        store.putString(key, value);
    }

    public void putProfileString(String profile, String key, String value) {
        putString("profile/" + profile + "/" + key, value);
    }

    public String getProfileString(String profile, String key) {
        return getString("profile/" + profile + "/" + key);
    }

    public void clearProfile(String profile) {
        // Keys are copied first because entries are removed during the walk. For "one", this
        // removes "profile/one/epki_alias" but not "profile/one2/x", since the prefix ends in a
        // slash.
        for (String key : new ArrayList<>(store.prefs.getAll().keySet()))
            if (key.startsWith("profile/" + profile + "/"))
                store.remove(key);
    }

    public void clearAutostart() {
        store.remove("autostart_profile_name");
    }
}
