/*
 * Empty interface that asks nothing of its implementers.
 */
package unnamed;

public interface ClientThreadListener {
}
