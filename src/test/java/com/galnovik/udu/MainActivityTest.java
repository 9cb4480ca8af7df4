/*
 * Starts one MainActivity per test with the camera switched on. Each test then plays Dart by
 * sending method names over the app channel through the engine's messenger. It checks each reply,
 * or its effect on the shadowed services and camera stubs. Teardown destroys the activity and
 * switches the camera off, because the camera manager and its static fields outlive a test.
 * assertBindsToNetworkFound is shared with LinkPollTest.
 */
package com.galnovik.udu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.galnovik.lib.GalnovikLib23;
import com.galnovik.lib.LWAPIManeger;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Collections;
import java.util.List;

/** The calls that Dart makes on "flutter.io/udu", answered by a started MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String CHANNEL = "flutter.io/udu";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BinaryMessenger dart;
    private WifiManager wifiManager;

    @Before
    public void switchCameraOnAndStart() {
        // Switched on before setup so that the link can come up while the activity starts, as the
        // first test checks.
        LWAPIManeger.getInstance().switchOn();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Sending through this messenger plays Dart's side of the "flutter.io/udu" channel.
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
    }

    @After
    public void destroy() {
        controller.destroy();
        LWAPIManeger.getInstance().switchOff();
    }

    @Test
    public void startSetsUpChannelPluginCameraAndReceiver() {
        assertEquals("com.zdeer.earpick", activity.getPackageName());
        assertTrue(LWAPIManeger.getInstance().getConnectStatic());
        assertEquals(true, dart.send(CHANNEL, "getConnectStatus", null));
        // Creating view 0 only works if MyPlugin's factory was registered during start.
        assertNotNull(activity.getFlutterEngine().getPlatformViewRegistry().createView(MyPlugin.VIEW_TYPE, 0));
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void getWifiNameGetBatteryValueAndGetChargeStatusGiveTheLastHeartbeat() {
        // Each reply must match this last heartbeat, with power mode 1 coming back as the charge
        // status; temperature and light are never queried.
        LWAPIManeger.getInstance().heartBeat("UDU Beauty-6a5a", 64, 36, 0, 1);
        assertEquals("UDU Beauty-6a5a", dart.send(CHANNEL, "getWifiName", null));
        assertEquals(64, dart.send(CHANNEL, "getBatteryValue", null));
        assertEquals(1, dart.send(CHANNEL, "getChargeStatus", null));
    }

    @Test
    public void isLocServiceEnableNeedsOneProviderOn() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Both providers off gives false, and turning on only the network provider gives true, so
        // either one suffices.
        assertEquals(false, dart.send(CHANNEL, "isLocServiceEnable", null));
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals(true, dart.send(CHANNEL, "isLocServiceEnable", null));
    }

    @Test
    public void setTypeStoresTheTypeAndThrowsOnNull() {
        dart.send(CHANNEL, "setType", 2);
        assertEquals(2, LWAPIManeger.type);
        // With a null argument the handler throws NullPointerException, which reaches the caller
        // of send.
        assertThrows(NullPointerException.class, () -> dart.send(CHANNEL, "setType", null));
    }

    @Test
    public void setNetworkBindsTheProcessToTheNetworkFound() {
        dart.send(CHANNEL, "setNetwork", null);
        assertBindsToNetworkFound(activity);
    }

    /**
     * Fires every registered network callback with a fake network of id 7, so it passes only if
     * some callback binds the process to the network it is handed.
     */
    static void assertBindsToNetworkFound(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = ShadowNetwork.newInstance(7);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivityManager).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        assertEquals(network, connectivityManager.getBoundNetworkForProcess());
    }

    @Test
    public void isWifiEnableStartsAScanWhenWifiIsOn() {
        ScanResult scanResult = new ScanResult();
        scanResult.SSID = "UDU Beauty-6a5a";
        shadowOf(wifiManager).setScanResults(Collections.singletonList(scanResult));
        assertEquals(true, dart.send(CHANNEL, "isWifiEnable", null));
        // After idling, the first broadcast seen must be SCAN_RESULTS_AVAILABLE_ACTION, the trace
        // of the scan started alongside the true reply.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION,
                shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
        wifiManager.setWifiEnabled(false);
        assertEquals(false, dart.send(CHANNEL, "isWifiEnable", null));
    }

    /**
     * Records disconnect() in a flag that the test reads back with Shadow.extract, and answers
     * true, as a successful disconnect.
     */
    @Implements(WifiManager.class)
    public static class DisconnectShadowWifiManager extends ShadowWifiManager {
        boolean disconnected;

        @Implementation
        protected boolean disconnect() {
            disconnected = true;
            return true;
        }
    }

    /**
     * Config installs that shadow for this test only.
     */
    @Test
    @Config(shadows = DisconnectShadowWifiManager.class)
    public void disconnectWifiDisconnects() {
        dart.send(CHANNEL, "disconnectWifi", null);
        assertTrue(((DisconnectShadowWifiManager) Shadow.extract(wifiManager)).disconnected);
    }

    @Test
    public void openWifiJoinsTheOpenUduNetwork() {
        // Unlike activity.openWifi(), this channel call joins the open UDU network: one network,
        // quoted SSID, key management NONE, enabled.
        dart.send(CHANNEL, "openWifi", null);
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        assertEquals(1, networks.size());
        assertEquals("\"UDU Beauty-6a5a\"", networks.get(0).SSID);
        assertTrue(networks.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertTrue(shadowOf(wifiManager).isNetworkEnabled(networks.get(0).networkId));
    }

    @Test
    public void getConnectStatusIsReadAfreshEachCall() {
        assertEquals(true, dart.send(CHANNEL, "getConnectStatus", null));
        // switchOff clears the stub's linkUp, and the next reply must follow it.
        LWAPIManeger.getInstance().switchOff();
        assertEquals(false, dart.send(CHANNEL, "getConnectStatus", null));
    }

    @Test
    public void setLedSwitchesTheLed() {
        // The stub's nativeLedON and nativeLedOFF set the ledOn flag checked here.
        dart.send(CHANNEL, "setLed", true);
        assertTrue(GalnovikLib23.ledOn);
        dart.send(CHANNEL, "setLed", false);
        assertFalse(GalnovikLib23.ledOn);
    }

    @Test
    public void anUnknownMethodIsNotImplemented() {
        // NOT_IMPLEMENTED is a marker object, so the reply is compared by identity.
        assertSame(BinaryMessenger.NOT_IMPLEMENTED, dart.send(CHANNEL, "reboot", null));
    }

    @Test
    public void openWifiTogglesWifi() {
        // The activity's own openWifi flips the Wi-Fi state: on at start, off after one call, on
        // again after the next.
        activity.openWifi();
        assertFalse(wifiManager.isWifiEnabled());
        activity.openWifi();
        assertTrue(wifiManager.isWifiEnabled());
    }
}
