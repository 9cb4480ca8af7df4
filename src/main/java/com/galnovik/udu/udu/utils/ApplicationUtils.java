package com.galnovik.udu.udu.utils;

import android.content.Context;

/**
 * Holds the application context for helpers that are built without one. MainActivity sets it in
 * onCreate.
 */
public class ApplicationUtils {
    public static Context context;
}
