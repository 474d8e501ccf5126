/*
 * Holds one process-wide flag, written by every OrientationModule call.
 */
package com.taldevik;

public class Utils {

    public static boolean isScanPage = false;

}
