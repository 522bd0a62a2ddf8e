// Stand-in for the Flutter engine, which no registry here serves: two linked ends, the platform's
// and the Dart side's. A message sent on one end reaches, on the caller's thread, the handler that
// the other end set for that channel; with no handler the reply is null.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor {
  private final End platform = new End();
  private final End dart = new End();

  public DartExecutor() {
    platform.peer = dart;
    dart.peer = platform;
  }

  public BinaryMessenger getBinaryMessenger() {
    return platform;
  }

  public BinaryMessenger getDartMessenger() {
    return dart;
  }

  private static final class End implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private End peer;

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
      BinaryReply reply = callback == null ? r -> {} : callback;
      BinaryMessageHandler handler = peer.handlers.get(channel);
      if (handler == null) {
        reply.reply(null);
      } else {
        handler.onMessage(message, reply);
      }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
      if (handler == null) {
        handlers.remove(channel);
      } else {
        handlers.put(channel, handler);
      }
    }
  }
}
