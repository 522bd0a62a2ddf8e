// Stand-in for the Flutter engine, which no registry here serves. A reply is a one-element list
// for success, a three-element list (code, message, details) for an error, and null when the
// method is not implemented.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.setMessageHandler(name, handler == null ? null : (message, reply) ->
        handler.onMethodCall((MethodCall) message, new Result() {
          public void success(Object result) {
            reply.reply(Collections.singletonList(result));
          }

          public void error(String code, String message, Object details) {
            reply.reply(Arrays.asList(code, message, details));
          }

          public void notImplemented() {
            reply.reply(null);
          }
        }));
  }

  public void invokeMethod(String method, Object arguments, Result callback) {
    messenger.send(name, new MethodCall(method, arguments), callback == null ? null : reply -> {
      List<?> envelope = (List<?>) reply;
      if (envelope == null) {
        callback.notImplemented();
      } else if (envelope.size() == 1) {
        callback.success(envelope.get(0));
      } else {
        callback.error((String) envelope.get(0), (String) envelope.get(1), envelope.get(2));
      }
    });
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }
}
