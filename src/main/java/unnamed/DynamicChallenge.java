package unnamed;

/**
 * A challenge the server asked, kept on its profile until the next connect answers it.
 */
public class DynamicChallenge {
    public ChallengeInfo info;
    /**
     * Compared with SystemClock.elapsedRealtime, so this is a monotonic time in milliseconds.
     */
    public long expiresAt;
    public String cookie;
}
