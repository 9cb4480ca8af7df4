/*
 * Writes error messages to Logcat under one fixed tag.
 */
package com.galnovik.udu.udu.utils;

import android.util.Log;

public class LWLogUtils {
    private static final String TAG = "LWLogUtils";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
