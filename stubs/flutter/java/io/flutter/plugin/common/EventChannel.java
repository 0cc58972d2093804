// Stand-in for Flutter's Android embedding (not served here): only what the project calls, plus the host side.
package io.flutter.plugin.common;

/** A named channel of events; its stream handler is handed to the messenger. */
public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        // Passes the handler on unwrapped; Flutter wraps it to decode listen and cancel messages.
        messenger.setMessageHandler(name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /** Where a listening stream's events go, implemented by the host. */
    public interface EventSink {
        void success(Object event);
    }
}
