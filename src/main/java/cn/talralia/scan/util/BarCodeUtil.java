package cn.talralia.scan.util;

import android.util.Log;

/**
 * Debug switch of the scanner: d logs, and SaveImageUtil saves images, only while it is on.
 */
public class BarCodeUtil {
    private static final String TAG = "BarCode";
    static boolean debug;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void d(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }
}
