/*
 * Four log severities, ordered from DEBUG up to ERROR by declaration.
 */
package app.call;

public enum LogLevel {
  DEBUG,
  INFO,
  WARN,
  ERROR
}
