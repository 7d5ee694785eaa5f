package unnamed;

import android.content.Intent;

/**
 * The proxy a profile connects through, and the connect intent to replay once its credentials
 * come in.
 */
public class ProxyContext {
    public ProxyEntry proxy;
    public Intent intent;
    /**
     * Zero means no expiry. Otherwise this is an elapsedRealtime deadline.
     */
    public long expiresAt;
    public boolean hasCreds;
    public String username, password;
}
