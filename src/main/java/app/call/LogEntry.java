/*
 * Immutable level, message and extras triple; the extras map is stored as given, without a copy.
 */
package app.call;

import java.util.Map;

/**
 * Simple struct for the log entry.
 */
public class LogEntry {
  public final LogLevel level;
  public final String message;
  public final Map<String, ?> extras;

  public LogEntry(LogLevel level, String message, Map<String, ?> extras) {
    this.level = level;
    this.message = message;
    this.extras = extras;
  }
}
