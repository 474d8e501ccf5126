/*
 * Thin static wrappers over android.util.Log; String.valueOf turns a null message into the text
 * null.
 */
package com.talralia.commodule.util;

import android.util.Log;

/**
 * Log wrapper used across the app.
 */
public class MLog {

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
