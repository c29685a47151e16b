// Stand-in for the Flutter engine (a host that no registry serves): only what this project calls.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/** Joins the Dart side to the channels' handlers by channel name. No codec: calls go as they are. */
public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    /** The Dart side's entry: delivers call on the named channel; the reply comes on result. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
