// Stand-in for the Flutter engine: the messenger between the Java side and the Dart side. A caller
// plays Dart: send() hands a method call to the handler that Java set on a channel and gives its
// reply; sentTo() gives the calls that Java sent to Dart on a channel.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    /** The reply of a call that the handler answered with notImplemented. */
    public static final Object NOT_IMPLEMENTED = new Object();

    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> sent = new HashMap<>();

    public Object send(String channel, String method, Object arguments) {
        Object[] reply = new Object[1];
        handlers.get(channel).onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        return reply[0];
    }

    public synchronized List<MethodCall> sentTo(String channel) {
        return new ArrayList<>(sent.getOrDefault(channel, new ArrayList<>()));
    }

    synchronized void received(String channel, MethodCall call) {
        sent.computeIfAbsent(channel, name -> new ArrayList<>()).add(call);
    }
}
