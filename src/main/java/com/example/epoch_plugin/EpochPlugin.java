/*
 * Routes calls on the epoch_plugin channel to one VideoCompressionManager, which is built on
 * attach from the application context. compress and cleanTempFile hand their single argument and
 * the reply object straight to that manager. Any other method name answers notImplemented.
 */
package com.example.epoch_plugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Connects VideoCompressionManager to the "epoch_plugin" method channel. Both methods take the
 * video's path as a plain string.
 */
public class EpochPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private MethodChannel channel;
    private VideoCompressionManager manager;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        manager = new VideoCompressionManager(binding.getApplicationContext());
        channel = new MethodChannel(binding.getBinaryMessenger(), "epoch_plugin");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // This only unhooks the handler; the manager stays referenced until a later attach
        // replaces both fields.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "compress":
                manager.compress(call.arguments(), result);
                break;
            case "cleanTempFile":
                manager.cleanTempFile(call.arguments(), result);
                break;
            default:
                result.notImplemented();
        }
    }
}
