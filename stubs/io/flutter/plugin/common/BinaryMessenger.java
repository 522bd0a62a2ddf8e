// Stand-in for the Flutter engine, which no registry here serves: messages pass as plain objects.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  void send(String channel, Object message, BinaryReply callback);

  void setMessageHandler(String channel, BinaryMessageHandler handler);

  interface BinaryMessageHandler {
    void onMessage(Object message, BinaryReply reply);
  }

  interface BinaryReply {
    void reply(Object reply);
  }
}
