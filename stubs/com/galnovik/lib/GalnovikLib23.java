// Stand-in for the Wi-Fi ear camera's native SDK: its LED and its ADC reading. The camera side
// (adc, ledOn) is played by the start example and the tests.
package com.galnovik.lib;

public class GalnovikLib23 {
    /** The camera's last ADC reading, -1 when it has none. */
    public static volatile int adc = -1;
    public static volatile boolean ledOn;

    public static void nativeLedON() {
        ledOn = true;
    }

    public static void nativeLedOFF() {
        ledOn = false;
    }

    /** The last ADC reading, -1 when there is none or the link is down. */
    public static int getAdcSta() {
        return LWAPIManeger.getInstance().getConnectStatic() ? adc : -1;
    }
}
