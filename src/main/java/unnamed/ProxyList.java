/*
 * Saved proxies kept in a map sorted by host:port name, with current naming the chosen proxy and
 * starting out as the none name. fromJson rebuilds a list from the object that save writes.
 * context and filename must be set before save is called. save then writes the whole list as one
 * JSON file and clears modified.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The saved HTTP proxies, by name, kept in a JSON file in the files dir.
 */
public class ProxyList {
    public Context context;
    public String filename;
    public final String noneName;
    public TreeMap<String, ProxyEntry> proxies = new TreeMap<>();
    public String current;
    public boolean modified;

    public ProxyList(String noneName) {
        this.noneName = noneName;
        current = noneName;
    }

    // reads what save writes
    public static ProxyList fromJson(JSONObject json, String noneName) throws JSONException {
        final ProxyList pl = new ProxyList(noneName);
        // A missing "current" falls back to the none name, and a missing "proxies" array leaves
        // the map empty.
        pl.current = json.optString("current", noneName);
        final JSONArray list = json.optJSONArray("proxies");
        for (int i = 0; list != null && i < list.length(); i++) {
            final JSONObject o = list.getJSONObject(i);
            final ProxyEntry e = new ProxyEntry();
            // host and port are required, so an entry without them makes fromJson throw
            // JSONException.
            e.host = o.getString("host");
            e.port = o.getString("port");
            // With null as the fallback, a username or password absent from the file stays null.
            e.username = o.optString("username", null);
            e.password = o.optString("password", null);
            e.rememberCreds = o.optBoolean("remember_creds");
            e.allowCleartextAuth = o.optBoolean("allow_cleartext_auth");
            // Two entries with the same host and port share one key, and the later one wins.
            pl.proxies.put(e.getName(), e);
        }
        return pl;
    }

    public boolean contains(String name) {
        return proxies.containsKey(name);
    }

    public ProxyEntry get(String name) {
        return proxies.get(name);
    }

    // an entry's credentials are written only when it remembers them
    public void save() {
        try {
            final JSONArray list = new JSONArray();
            for (ProxyEntry e : proxies.values()) {
                final JSONObject o = new JSONObject()
                        .put("host", e.host)
                        .put("port", e.port)
                        .put("remember_creds", e.rememberCreds)
                        .put("allow_cleartext_auth", e.allowCleartextAuth);
                // Credentials that are not remembered are left out of the file, so they are gone
                // after the next fromJson.
                if (e.rememberCreds)
                    o.put("username", e.username).put("password", e.password);
                list.put(o);
            }
            FileUtil.writeFile(context, filename, new JSONObject().put("current", current).put("proxies", list).toString());
            modified = false;
        } catch (Exception e) {
            // Any failure, whether JSON or file writing, is only logged and leaves modified as it
            // was.
            Log.e("ProxyList", "ProxyList.save", e);
        }
    }
}
