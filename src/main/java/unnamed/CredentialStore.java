package unnamed;

/**
 * Saved credentials, stored as "cred/<kind>/<profile>" ("auth" for username and password, "pk" for
 * the private key password).
 */
public class CredentialStore {
    public final PrefsStore store;

    public CredentialStore(PrefsStore store) {
        this.store = store;
    }

    /**
     * Kind and profile must match the key form the entry was stored under.
     */
    public void remove(String kind, String profile) {
        store.remove("cred/" + kind + "/" + profile);
    }
}
