package com.galnovik.udu;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galnovik.lib.LWAPIManeger;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app: the camera is switched on and reports a heartbeat, MainActivity starts, and the
 * Dart side makes a few calls on "flutter.io/udu". Run with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        LWAPIManeger.getInstance().switchOn();
        LWAPIManeger.getInstance().heartBeat("UDU Beauty-6a5a", 87, 36, 0, 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        BinaryMessenger dart = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        call(dart, "getConnectStatus", null);
        call(dart, "isWifiEnable", null);
        call(dart, "getBatteryValue", null);
        call(dart, "setLed", true);
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void call(BinaryMessenger dart, String method, Object arguments) {
        System.out.println(method + " -> " + dart.send("flutter.io/udu", method, arguments));
    }
}
