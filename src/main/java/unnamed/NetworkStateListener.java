/*
 * Empty interface; NetworkMonitor keeps one as its listener.
 */
package unnamed;

public interface NetworkStateListener {
}
