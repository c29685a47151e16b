package com.branevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app: Robolectric, the Android host, builds MainActivity, which creates the engine and
 * its channels; then this plays the Dart side once, sending the call named by -Dchannel, -Dmethod
 * and -Dargs (a JSON object) after granting the permissions in -Dgrant, and prints the reply.
 * The tests play the Dart side through send and post.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String grant = System.getProperty("grant", "");
        if (!grant.isEmpty()) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(grant.split(","));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object arguments = plain(new JSONTokener(System.getProperty("args", "null")).nextValue());
        System.out.println(send(activity, System.getProperty("channel", activity.channelName), System.getProperty("method"), arguments));
    }

    /** Sends a call and runs the main looper, its clock included, until the reply comes. */
    static Reply send(FlutterActivity activity, String channel, String method, Object arguments) throws InterruptedException {
        Reply reply = post(activity, channel, method, arguments);
        for (int i = 0; i < 2000 && reply.count == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return reply;
    }

    static Reply post(FlutterActivity activity, String channel, String method, Object arguments) {
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(channel, new MethodCall(method, arguments), reply);
        return reply;
    }

    static Object plain(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(plain(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    /** What came back on the channel: success values (events too), an error, or notImplemented. */
    static final class Reply implements MethodChannel.Result {
        final List<Object> values = new ArrayList<>();
        String code;
        String message;
        boolean notImplemented;
        int count;

        @Override
        public void success(Object result) {
            values.add(result);
            count++;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            count++;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            count++;
        }

        Object value() {
            return values.get(0);
        }

        @Override
        public String toString() {
            return code != null ? "error " + code + ": " + message
                    : notImplemented ? "notImplemented" : count == 0 ? "no reply" : "success " + values;
        }
    }
}
