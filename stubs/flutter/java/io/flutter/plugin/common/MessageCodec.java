// Stand-in for Flutter's Android embedding (not served here): only what the project calls, plus the host side.
package io.flutter.plugin.common;

/** How messages are encoded; values cross the stand-in as the Java objects it would decode to. */
public interface MessageCodec {
}
