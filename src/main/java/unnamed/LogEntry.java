/*
 * One log line, as handed to each bound listener's onLogEntry.
 */
package unnamed;

public class LogEntry {
    public String text;
}
