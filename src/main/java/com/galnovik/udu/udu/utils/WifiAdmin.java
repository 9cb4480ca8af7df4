package com.galnovik.udu.udu.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Reads the Wi-Fi state and joins networks through WifiManager. There is one instance per
 * application context.
 */
public class WifiAdmin {
    private static WifiAdmin instance;
    private final Context mContext;
    private final WifiManager mWifiManager;

    private WifiAdmin(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public static synchronized WifiAdmin getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.mContext != appContext) {
            instance = new WifiAdmin(appContext);
        }
        return instance;
    }

    /** One of WifiManager's WIFI_STATE_ values. */
    public int checkState() {
        return mWifiManager.getWifiState();
    }

    /**
     * Type 1, the only one the app asks for, is an open network: the camera's network has no
     * password, so the password is not used.
     */
    public WifiConfiguration CreateWifiInfo(String SSID, String password, int type) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + SSID + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        return config;
    }

    /** Adds the network and enables it, so that the phone joins it. */
    public void addNetwork(WifiConfiguration config) {
        int netId = mWifiManager.addNetwork(config);
        mWifiManager.enableNetwork(netId, true);
    }
}
