// Stand-in for the Flutter engine's binary messenger (a host, served by no registry here): method
// calls travel as objects, not as encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call, MethodChannel.Result result);
}
