/*
 * Runs a background poll that reads the connection state from LWAPIManeger every few seconds and
 * posts messages to uiHandler. On those messages the activity either tells Dart the device is
 * connected or tries to join or reconnect the device's Wi-Fi network. Dart calls on the channel
 * read cached library values, switch the LED, or query and change Wi-Fi and location through
 * Android services. setNetwork and the connectivity broadcast receiver share one callback field,
 * so each new Wi-Fi request replaces the earlier one and binds the whole process to the network it
 * finds.
 */
package com.galnovik.udu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galnovik.lib.LWAPIManeger;
import com.galnovik.lib.GalnovikLib23;
import com.galnovik.udu.udu.utils.ApplicationUtils;
import com.galnovik.udu.udu.utils.LWLogUtils;
import com.galnovik.udu.udu.utils.WifiAdmin;
import com.galnovik.udu.udu.utils.WifiTools;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Activity that serves the "flutter.io/udu" method channel. It passes Dart calls to LWAPIManeger,
 * GalnovikLib23 and the Wi-Fi helpers, and pushes connection status back to Dart.
 */
public class MainActivity extends FlutterActivity implements MethodChannel.MethodCallHandler {
    final String TAG = "MainActivity";
    private MethodChannel methodChannel;
    private Handler mainHandler;
    private String testStr;
    private WifiTools wifiTools;
    /**
     * Message codes for uiHandler. GETADC is sent when the poll is connected and reads an ADC
     * status other than -1. GETWIFINOT is sent when the connection state is false.
     */
    private final int GETADC = 0x07;
    private final int GETWIFINOT = 21;
    private NetworkChangeReceiver networkChangeReceiver;
    private IntentFilter intentFilter;
    private Context mContext;
    /**
     * Last value the poll thread read from getConnectStatic.
     */
    boolean connectStatic = false;
    /**
     * Reset to false in onResume and recomputed on each getConnectStatus call.
     */
    private boolean appOnline;
    /**
     * Set in onDestroy to end the poll loop, which checks it once per pass.
     */
    private boolean stopGetAdcSta = false;
    /**
     * Last getAdcSta result; a value of -1 suppresses the GETADC message.
     */
    private int adcSta = -1;
    /** The one outstanding Wi-Fi request; a new request first releases it. */
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Built without a looper argument, so it runs messages on the thread that constructs the
     * activity; the poll thread sends messages here to move that work off its own thread.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GETADC: {
                    Log.d(TAG, "收到GETADC");
                    updateConnectedStatus(true);
                }
                break;
                case GETWIFINOT: {
                    // If the phone is already on a matching network but the library reports no
                    // connection, only the library link is restored; otherwise a join is
                    // attempted. The poll resends this message every 3 s while disconnected, so a
                    // failed attempt is retried.
                    if (hadConnectOurWifi()) {//////已经连接我们的wifi,不需要重新连接
                        LWLogUtils.e("ConnectOurWifi sWifiManager 已经连接我们的wifi，不需要重新连接");
                        if (!LWAPIManeger.getInstance().getConnectStatic()) {
                            LWLogUtils.e("ConnectOurWifi sWifiManager 已经连接我们的wifi，不需要重新连接 reConect");
                            LWAPIManeger.getInstance().reConect();
                        }
                    } else {////没有连接我们的wifi，重新连接
                        LWLogUtils.e("ConnectOurWifi sWifiManager 没有连接我们的wifi，需要重新连接");
                        gotoConnectOurWifi();
                    }
                }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // The application context goes into ApplicationUtils and mContext before any helper is
        // built; hadConnectOurWifi and gotoConnectOurWifi read mContext.
        ApplicationUtils.context = mContext = getApplicationContext();
        mainHandler = new Handler(Looper.getMainLooper());
        // The channel and mainHandler must exist before startConnectPoll, because the poll thread
        // can reach updateConnectedStatus, which uses both.
        this.methodChannel = new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), "flutter.io/udu");
        methodChannel.setMethodCallHandler(this);
        //注册插件
        getFlutterEngine().getPlugins().add(new MyPlugin());
        // init runs before the poll thread first asks the library for its connection state.
        LWAPIManeger.getInstance().init();
        wifiTools = new WifiTools();
        initNetwork();
        startConnectPoll();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Each case answers result exactly once; unknown method names get notImplemented.
        switch (call.method) {
            case "getWifiName": {
                // The getInstance result is discarded and the static field is read directly; the
                // same pattern serves setType, getBatteryValue and getChargeStatus.
                LWAPIManeger.getInstance();
                result.success(LWAPIManeger.wifiName);
            }
            break;
            case "isLocServiceEnable": {
                Log.d(TAG, "isLocServiceEnable");
                result.success(isLocServiceEnable());
            }
            break;
            case "setType": {
                Log.d(TAG, "setType");
                // Dart must send an int; a null or non-integer argument makes this cast throw
                // before result is answered.
                int type = (int) call.arguments;
                LWAPIManeger.getInstance();
                LWAPIManeger.type = type;
                result.success(null);
            }
            break;
            case "getBatteryValue": {
                LWAPIManeger.getInstance();
                result.success(LWAPIManeger.batteryValue);
            }
            break;
            case "setNetwork": {
                Log.d(TAG, "setNetwork");
                setNetwork();
                result.success(null);
            }
            break;
            case "getChargeStatus": {
                LWAPIManeger.getInstance();
                result.success(LWAPIManeger.chargeStatus);
            }
            break;
            case "isWifiEnable": {
                Log.d(TAG, "isWifiEnable");
                // When Wi-Fi is on, a WifiTools scan is started before the reply is sent.
                boolean enable = isWifiEnable();
                if (enable) {
                    wifiTools.startScanWifi();
                }
                result.success(enable);
            }
            break;
            case "disconnectWifi": {
                Log.d(TAG, "disconnectWifi");
                wifiTools.disconnectWifi();
                result.success(null);
            }
            break;
            case "openWifi": {
                Log.d(TAG, "openWifi");
                // Joins a fixed network name with an empty password string through WifiTools; the
                // reply does not wait for the join to finish.
                wifiTools.connectWifi("UDU Beauty-6a5a", "");
                result.success(null);
            }
            break;
            case "getConnectStatus": {////判断当前APP的连接状态
                // appOnline takes the library's connection state at the moment of the call, and
                // that value is returned.
                if (LWAPIManeger.getInstance().getConnectStatic()) {///上报连接状态
                    appOnline = true;
                } else {
                    appOnline = false;
                }
                result.success(appOnline);
            }
            break;
            case "setLed": {//开关背光
                Log.d(TAG, "setLed");
                // The argument must be a Boolean: true switches the LED on through the native call
                // and false switches it off.
                boolean open = (boolean) call.arguments;
                if (open) {
                    GalnovikLib23.nativeLedON();
                } else {
                    GalnovikLib23.nativeLedOFF();
                }
                result.success(null);
            }
            break;
            default:
                result.notImplemented();
        }
    }

    public void updateConnectedStatus(boolean val) {
        Log.d(TAG, "updateConnectedStatus");
        // Dart channel calls must run on the main thread, so the call is posted to mainHandler
        // whatever thread calls this method.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                methodChannel.invokeMethod("updateConnectedStatus", val);
            }
        });
    }

    public void openWifi() {
        WifiManager wifiManager = (WifiManager)
                getApplicationContext().getSystemService(WIFI_SERVICE);
        // Toggles the radio: an enabled radio is turned off and a disabled one is turned on.
        if (wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        } else {
            wifiManager.setWifiEnabled(true);
        }
    }

    public boolean isLocServiceEnable() {
        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        Log.d(TAG, "gps:" + gps + " ,network:" + network);
        // Location counts as on when either provider is enabled; for example, GPS off and network
        // on gives true.
        return gps || network;
    }

    /*判断设备wifi是否开启 */
    public boolean isWifiEnable() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        Log.d(TAG, "WifiState:" + wifiManager.getWifiState() + "," + wifiManager.getConnectionInfo().toString());
        return wifiManager.isWifiEnabled();
    }

    private void setNetwork() {
        // Below API 21 nothing is requested. Otherwise a Wi-Fi network with Internet capability is
        // requested, and when it becomes available the whole process is bound to it. The binding
        // uses bindProcessToNetwork from API 23 and setProcessDefaultNetwork before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            if (networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
            connectivityManager.requestNetwork(builder.build(), networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Log.d(TAG, "onAvailable: network" + network);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        connectivityManager.bindProcessToNetwork(network);
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                }
            });
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stored state is cleared on every resume; the next getConnectStatus call recomputes
        // it.
        appOnline = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private boolean hadConnectOurWifi() {    //检查是否已经连接我们的wifi
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        LWLogUtils.e("SSID" + wifiInfo.getSSID()); //SSID" "UDU Beauty-6a5a"
        String ssid = wifiInfo.getSSID();
        // getSSID wraps a readable SSID in double quotes, so the first and last characters are
        // dropped: "Cam-01" in quotes becomes Cam-01. The test then accepts any of the three
        // listed spellings as a substring.
        ssid = ssid.substring(1, ssid.length() - 1);
        Log.e(TAG,"ssid2="+ssid);
        if (ssid.contains("UDU") || ssid.contains("udu") || ssid.contains("Udu"))
            return true;
        return false;
    }

    public void gotoConnectOurWifi() {
        // Gives up unless Wi-Fi is fully enabled; the poll sends GETWIFINOT again about 3 s later.
        if (WifiAdmin.getInstance(mContext).checkState() != WifiManager.WIFI_STATE_ENABLED) {
            LWLogUtils.e("gotoConnectOurWifi wifi没有打开");
            return;
        } else {
            LWLogUtils.e("gotoConnectOurWifi wifi已经打开了");
        }
        LWLogUtils.e("gotoConnectOurWifi WifiAdmin.getInstance().checkState()=" + WifiAdmin.getInstance(mContext).checkState());
        // The first deduplicated scan entry whose SSID contains the upper-case marker is
        // configured through WifiAdmin, and the method then returns, so at most one network is
        // added per call. Unlike hadConnectOurWifi, only that one spelling matches here.
        List<ScanResult> wifiList = getWifiList();
        LWLogUtils.e("sWifiManager.wifiList=" + wifiList.size());
        if (wifiList.size() > 0) {
            for (int i = 0; i < wifiList.size(); i++) {
                ScanResult scanResult = wifiList.get(i);
                if (scanResult.SSID.contains("UDU")) {/////发现UDU类型的wifi,自动连接
                    if (WifiAdmin.getInstance(mContext).checkState() == WifiManager.WIFI_STATE_ENABLING) {
                        LWLogUtils.e("gotoConnectOurWifi wifi打开中_WifiManager.WIFI_STATE_ENABLING");
                        return;
                    }
                    LWLogUtils.e("sWifiManager scanResult.SSID=" + scanResult.SSID);
                    WifiAdmin.getInstance(mContext).addNetwork(WifiAdmin.getInstance(mContext).CreateWifiInfo(scanResult.SSID, "XXX", 1));
                    return;
                }
            }
        }
    }

    public List<ScanResult> getWifiList() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        List<ScanResult> scanResults = wifiManager.getScanResults();
        List<ScanResult> resultList = new ArrayList<ScanResult>();
        // A null or empty scan list yields an empty list. Entries with empty SSIDs, such as hidden
        // networks, are skipped. Entries sharing both SSID and capabilities keep only the first in
        // scan order, so two access points named Home with the same security string give one
        // entry.
        if (scanResults != null && scanResults.size() > 0) {
            HashMap<String, Integer> signalStrength = new HashMap<String, Integer>();
            for (int i = 0; i < scanResults.size(); i++) {
                ScanResult scanResult = scanResults.get(i);
                if (scanResult.SSID.isEmpty()) {
                    continue;
                }
                String key = scanResult.SSID + " " + scanResult.capabilities;
                if (!signalStrength.containsKey(key)) {
                    signalStrength.put(key, i);
                    resultList.add(scanResult);
                }
            }
        } else {
            Log.e(TAG, "aabb00s 没有搜索到wifi");
        }
        return resultList;
    }

    /**
     * The loop runs on its own thread until stopGetAdcSta is set. When connected it reads
     * getAdcSta, posts GETADC if the value is not -1, and sleeps 3 s twice, so connected polls are
     * about 6 s apart. When disconnected it posts GETWIFINOT and sleeps 3 s once. An interrupt is
     * logged and the loop goes on.
     */
    private void startConnectPoll() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LWLogUtils.e("adcSta=init");
                while (!stopGetAdcSta) {
                    connectStatic = LWAPIManeger.getInstance().getConnectStatic();
                    LWLogUtils.e("adcSta=connectStatic connectStatic=" + connectStatic);
                    if (connectStatic) {
                        adcSta = GalnovikLib23.getAdcSta();
                        if(adcSta!=-1)
                            uiHandler.sendEmptyMessage(GETADC);
                        LWLogUtils.e("adcSta=" + adcSta);
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        uiHandler.sendEmptyMessage(GETWIFINOT);
                    }
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag ends the poll loop after its current sleep. The receiver reference is cleared
        // so a repeated call does not unregister it twice.
        stopGetAdcSta = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (networkChangeReceiver != null) {
                unregisterReceiver(networkChangeReceiver);
                networkChangeReceiver = null;
            }
        }
    }

    /*动态注册网络变化广播 */
    private void initNetwork() {
        // The null check keeps the receiver from being registered twice.
        if (networkChangeReceiver == null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);    //网络状态发生变化时的广播
            networkChangeReceiver = new NetworkChangeReceiver();
            registerReceiver(networkChangeReceiver, intentFilter);
        }
    }

    /**
     * On every connectivity broadcast with an active network, it repeats the Wi-Fi request that
     * setNetwork makes, unregistering the previous callback first. With no active network it
     * returns without making a request.
     */
    private final class NetworkChangeReceiver extends BroadcastReceiver {    //android.net.conn.CONNECTIVITY_CHANGE

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) {    //网络没有连接
                Log.e(TAG, "当前无网络连接");
                return;
            } else {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {    //wifi网络
                    networkInfo.getTypeName();
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {    //移动网络
                    networkInfo.getTypeName();
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                //设置需要指定的传输功能
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                //设置需要指定的网络功能
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                if (networkCallback != null) {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                }
                connectivityManager.requestNetwork(builder.build(), networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        Log.i(TAG, "已根据功能和传输类型找到合适的网络");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            connectivityManager.bindProcessToNetwork(network);
                        } else {
                            ConnectivityManager.setProcessDefaultNetwork(network);
                        }
                    }
                });
            }
        }
    }

}
