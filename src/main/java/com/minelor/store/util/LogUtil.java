/*
 * Thin wrappers that pass tag and message straight to android.util.Log at debug and error level.
 */
package com.minelor.store.util;

import android.util.Log;

/**
 * The store's log.
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
