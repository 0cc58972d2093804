// Stand-in for Flutter's Android embedding (not served here): only what the project calls, plus the host side.
package io.flutter.plugin.common;

/**
 * The host's side of the channels: it keeps each channel's handler (a MethodChannel.MethodCallHandler
 * or an EventChannel.StreamHandler, or null to clear it) and calls it as messages arrive.
 */
public interface BinaryMessenger {
    /**
     * Takes the channel's own handler object, where Flutter's takes a BinaryMessageHandler that
     * gets encoded ByteBuffer messages.
     */
    void setMessageHandler(String channel, Object handler);
}
