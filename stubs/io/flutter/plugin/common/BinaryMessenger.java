// Stand-in for the Flutter engine's BinaryMessenger (a host, served by no registry here). It is
// the Dart side: callFromDart calls a channel's handler as Dart would and gives the reply, and
// sentToDart keeps each call that the app sends to Dart.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    public final List<MethodCall> sentToDart = new ArrayList<>();
    private boolean detached;

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void send(MethodCall call) {
        if (!detached) {
            sentToDart.add(call);
        }
    }

    public void detach() {
        detached = true;
        handlers.clear();
    }

    /**
     * Calls the handler of that channel; the reply is what it passed to success, null if none. An
     * error reply is thrown, as Dart throws it from invokeMethod.
     */
    public Object callFromDart(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("no handler on channel " + channel);
        }
        Object[] reply = new Object[1];
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                throw new IllegalStateException("PlatformException(" + errorCode + ", " + errorMessage + ")");
            }
        });
        return reply[0];
    }
}
