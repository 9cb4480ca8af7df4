/*
 * Builds a fresh MainActivity for each test, with camera stubs and shadowed Wi-Fi and connectivity
 * services staged first. It then waits for the poll or sends connectivity broadcasts. Finally it
 * checks what reaches Dart, whether the link returns, which network is joined or listed, and where
 * the process is bound.
 */
package com.galnovik.udu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.galnovik.lib.GalnovikLib23;
import com.galnovik.lib.LWAPIManeger;

import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** MainActivity's link poll, which runs at once and then every few seconds, and its network receiver. */
@RunWith(RobolectricTestRunner.class)
public class LinkPollTest {
    private ActivityController<MainActivity> controller;
    /**
     * Fetched from the application, so tests can stage scans and connection info before start().
     */
    private final WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @After
    public void destroy() {
        // The last test destroys its activity itself, so teardown only destroys one that is still
        // alive.
        if (!controller.get().isDestroyed()) {
            controller.destroy();
        }
        // Resets the process-wide camera state; adc -1 means no reading.
        LWAPIManeger.getInstance().switchOff();
        GalnovikLib23.adc = -1;
    }

    /** Runs the main looper until the condition holds, for at most one round of the poll. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 80 tries, with 50 ms of sleep after each failed one, give up after about 4 seconds plus
        // idle time.
        for (int i = 0; i < 80; i++) {
            // Runs the tasks queued on the main looper, so work posted back to the main thread
            // shows before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private static List<MethodCall> sentToDart(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().sentTo("flutter.io/udu");
    }

    /**
     * Only SSID and capabilities are set; "[ESS]" has no security flag, so it marks an open
     * network.
     */
    private static ScanResult scanResult(String ssid, String capabilities) {
        ScanResult scanResult = new ScanResult();
        scanResult.SSID = ssid;
        scanResult.capabilities = capabilities;
        return scanResult;
    }

    @Test
    public void anAdcReadingTellsDartTheCameraIsConnected() throws InterruptedException {
        // With the link up, the stub's getAdcSta returns 300 rather than -1, so the activity has a
        // reading to report.
        LWAPIManeger.getInstance().switchOn();
        GalnovikLib23.adc = 300;
        MainActivity activity = start();
        assertTrue(waitFor(() -> !sentToDart(activity).isEmpty()));
        MethodCall call = sentToDart(activity).get(0);
        assertEquals("updateConnectedStatus", call.method);
        assertEquals(true, call.arguments);
    }

    @Test
    public void noAdcReadingTellsDartNothing() throws InterruptedException {
        LWAPIManeger.getInstance().switchOn();
        MainActivity activity = start();
        // There is nothing to wait for, so a fixed half second and one idle must pass with no
        // message to Dart.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sentToDart(activity).isEmpty());
    }

    @Test
    public void linkDownOnAUduNetworkReconnectsTheCamera() throws InterruptedException {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("UDU Beauty-6a5a");
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        // Switching the camera on only after start leaves the link down at first, since reConect
        // copies cameraOn; a later poll on this UDU network must reconnect it.
        start();
        LWAPIManeger.getInstance().switchOn();
        assertTrue(waitFor(() -> LWAPIManeger.getInstance().getConnectStatic()));
    }

    @Test
    public void linkDownOnAnotherNetworkJoinsTheFirstScannedUduNetwork() throws InterruptedException {
        shadowOf(wifiManager).setScanResults(Arrays.asList(scanResult("Home", "[WPA2]"),
                scanResult("UDU Beauty-6a5a", "[ESS]"), scanResult("UDU Beauty-7b7b", "[ESS]")));
        // With the camera off the link stays down; of the two open UDU networks, the first one
        // scanned, 6a5a, must be configured and enabled.
        start();
        assertTrue(waitFor(() -> !wifiManager.getConfiguredNetworks().isEmpty()));
        WifiConfiguration network = wifiManager.getConfiguredNetworks().get(0);
        assertEquals("\"UDU Beauty-6a5a\"", network.SSID);
        assertTrue(shadowOf(wifiManager).isNetworkEnabled(network.networkId));
    }

    @Test
    public void getWifiListDropsHiddenNetworksAndDuplicates() {
        ScanResult first = scanResult("UDU Beauty-6a5a", "[ESS]");
        ScanResult home = scanResult("Home", "[WPA2]");
        ScanResult secured = scanResult("UDU Beauty-6a5a", "[WPA2]");
        shadowOf(wifiManager).setScanResults(Arrays.asList(scanResult("", "[ESS]"), first, home,
                scanResult("UDU Beauty-6a5a", "[ESS]"), secured));
        // Order is kept, the empty SSID goes, and only the first open 6a5a stays; the secured 6a5a
        // is kept too, so SSID alone doesn't mark a duplicate.
        assertEquals(Arrays.asList(first, home, secured), start().getWifiList());
    }

    @Test
    public void wifiOffJoinsNothing() {
        shadowOf(wifiManager).setScanResults(Arrays.asList(scanResult("UDU Beauty-6a5a", "[ESS]")));
        wifiManager.setWifiEnabled(false);
        // The open UDU network is in the scan results, yet with Wi-Fi off nothing may be
        // configured.
        start().gotoConnectOurWifi();
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void connectivityChangeBindsTheProcessToAWifiNetworkUntilDestroy() {
        MainActivity activity = start();
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = connectivityManager.getActiveNetworkInfo();
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        // Without an active network, the broadcast must register no network callback.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(connectivityManager).getNetworkCallbacks().isEmpty());
        shadowOf(connectivityManager).setActiveNetworkInfo(active);
        // With the network back, the broadcast registers a callback that binds the process once it
        // fires.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        MainActivityTest.assertBindsToNetworkFound(activity);
        // A third broadcast must not add a second callback.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(connectivityManager).getNetworkCallbacks().size());
        controller.destroy();
        // Destroying the activity must unregister its connectivity receiver.
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }
}
