// Stand-in for Flutter's Android embedding (not served here): only what the project calls, plus the host side.
package io.flutter.plugin.common;

/** A named channel of method calls; its handler is handed to the messenger. */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The answer to one call, implemented by the host. */
    public interface Result {
        /**
         * Flutter's Result also has error(code, message, details), absent here.
         */
        void success(Object result);

        void notImplemented();
    }
}
