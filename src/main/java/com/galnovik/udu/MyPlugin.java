/*
 * When the engine attaches the plugin, a factory goes into its platform view registry, and each
 * later createView call for VIEW_TYPE builds a new MyPlatformView.
 */
package com.galnovik.udu;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * Registers the factory of MyPlatformView, the camera's preview, under VIEW_TYPE. Dart creates the
 * view with that type.
 */
public class MyPlugin implements FlutterPlugin {
    static final String VIEW_TYPE = "MyPlatformView";

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        BinaryMessenger messenger = binding.getBinaryMessenger();
        binding.getPlatformViewRegistry().registerViewFactory(VIEW_TYPE, new PlatformViewFactory() {
            @Override
            public PlatformView create(Context context, int viewId, Object args) {
                // Creation arguments from Dart are ignored; the view gets the registry's context,
                // the captured engine messenger and the view id.
                return new MyPlatformView(context, messenger, viewId);
            }
        });
    }
}
