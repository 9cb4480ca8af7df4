// Stand-in for the Wi-Fi ear camera and its SDK. The SDK side is what the app calls; the camera
// side (switchOn, switchOff, heartBeat, frame) is played by the start example and the tests.
package com.galnovik.lib;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class LWAPIManeger {
    public static String wifiName;
    public static int type;
    public static int batteryValue;
    public static int chargeStatus;

    private static LWAPIManeger instance;
    private volatile boolean cameraOn;
    private volatile boolean linkUp;
    private volatile DataCb dataCb;
    private Bitmap frame;
    private boolean recording;

    public static synchronized LWAPIManeger getInstance() {
        if (instance == null) {
            instance = new LWAPIManeger();
        }
        return instance;
    }

    public void init() {
        reConect();
    }

    /** The link comes up only while the camera is switched on. */
    public void reConect() {
        linkUp = cameraOn;
    }

    public boolean getConnectStatic() {
        return linkUp;
    }

    public void setDataCb(DataCb dataCb) {
        this.dataCb = dataCb;
    }

    public void setDataCbNull() {
        dataCb = null;
    }

    /** Saves the current frame to path as a JPEG. */
    public void takePhoto(String path) {
        boolean saved = false;
        if (frame != null) {
            try (FileOutputStream out = new FileOutputStream(path)) {
                saved = frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                saved = false;
            }
        }
        DataCb cb = dataCb;
        if (cb != null) {
            cb.onPhoto(saved, path);
        }
    }

    /**
     * Starts a recording to path, which fails while the link is down, or stops the one under way.
     */
    public void takeRecord23(String path) {
        boolean wasRecording = recording;
        recording = !wasRecording && linkUp;
        DataCb cb = dataCb;
        if (cb == null) {
            return;
        }
        if (wasRecording) {
            cb.onRecordStop();
        } else {
            cb.onRecordStart(recording);
        }
    }

    public void switchOn() {
        cameraOn = true;
    }

    /** The camera goes off and its link drops. */
    public void switchOff() {
        cameraOn = false;
        linkUp = false;
        DataCb cb = dataCb;
        if (cb != null) {
            cb.disConectWifi();
        }
    }

    public void heartBeat(String name, int battery, int temperature, int light, int powerMode) {
        wifiName = name;
        batteryValue = battery;
        chargeStatus = powerMode;
        DataCb cb = dataCb;
        if (cb != null) {
            cb.onHeartBit(name, battery, temperature, light, powerMode);
        }
    }

    /** A frame reaches the app only while the link is up. */
    public void frame(Bitmap bitmap, int roll) {
        if (!linkUp) {
            return;
        }
        frame = bitmap;
        DataCb cb = dataCb;
        if (cb != null) {
            cb.onFrameRecv(bitmap, bitmap.getByteCount(), bitmap.getWidth(), bitmap.getHeight(), roll);
        }
    }

    public interface DataCb {
        void onFrameRecv(Bitmap bitmap, int size, int w, int h, int currentRoll);

        void onPhoto(boolean success, String pathStr);

        void onRecordStart(boolean isSuc);

        void onRecordStop();

        void conectWifi();

        void disConectWifi();

        void connectSuc(boolean b, int pre);

        void onUdpRecv(byte[] bytes, int len);

        void onHeartBit(String str, int battery, int temperature, int light, int powerMode);

        void onKeyRecv(int key, int down);
    }
}
