/*
 * A saved proxy; getName gives its key as host:port, e.g. "proxy.example.org:8080".
 */
package unnamed;

public class ProxyEntry {
    public String host, port, username, password;
    public boolean rememberCreds, allowCleartextAuth;

    public String getName() {
        return host + ":" + port;
    }
}
