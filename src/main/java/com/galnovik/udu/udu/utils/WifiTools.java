package com.galnovik.udu.udu.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Wi-Fi actions that Dart asks for. Works on ApplicationUtils.context, so it is built after
 * MainActivity has set it.
 */
public class WifiTools {
    private final Context mContext = ApplicationUtils.context;
    private final WifiManager mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

    public void startScanWifi() {
        mWifiManager.startScan();
    }

    public void disconnectWifi() {
        mWifiManager.disconnect();
    }

    public void connectWifi(String ssid, String password) {
        WifiAdmin wifiAdmin = WifiAdmin.getInstance(mContext);
        wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(ssid, password, 1));
    }
}
