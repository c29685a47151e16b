// Stand-in for the Flutter engine (a host that no registry serves): only what this project calls.
package io.flutter.plugin.common;

/**
 * The Dart side sends "listen" or "cancel" with the stream's arguments; events and errors come
 * back on the Result that came with "listen".
 */
public class EventChannel {
    private final MethodChannel channel;

    public EventChannel(BinaryMessenger messenger, String name) {
        channel = new MethodChannel(messenger, name);
    }

    public void setStreamHandler(StreamHandler handler) {
        channel.setMethodCallHandler((call, result) -> {
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, new EventSink() {
                    @Override
                    public void success(Object event) {
                        result.success(event);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        result.error(errorCode, errorMessage, errorDetails);
                    }
                });
            } else if ("cancel".equals(call.method)) {
                handler.onCancel(call.arguments);
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);
    }
}
