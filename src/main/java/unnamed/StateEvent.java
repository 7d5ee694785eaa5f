/*
 * A reported state as listeners receive it; toString gives just the name when message is empty.
 */
package unnamed;

public class StateEvent {
    public String name, message, localizedMessage;
    public int resId, notifyLevel, progress, flags, transition;
    public long expiresAt;
    public ServiceListener originator;

    @Override
    public String toString() {
        return message.isEmpty() ? name : name + ": " + message;
    }
}
