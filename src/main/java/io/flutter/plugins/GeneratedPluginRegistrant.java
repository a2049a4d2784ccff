package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plug-ins with the engine: the file that Flutter's tool writes into an app.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new com.example.epoch_plugin.EpochPlugin());
    }
}
