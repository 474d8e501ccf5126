// Stands in for HMS Scan Kit's com.huawei.hms.ml.scan.HmsScan (not served by any registry here):
// only the members the app uses.
package com.huawei.hms.ml.scan;

/**
 * One decoded code. The type constants are single bits, so a mask can combine them; bit i is
 * the i-th format of ScanUtil's list.
 */
public class HmsScan {
    public static final int QRCODE_SCAN_TYPE = 1;
    public static final int AZTEC_SCAN_TYPE = 1 << 1;
    public static final int DATAMATRIX_SCAN_TYPE = 1 << 2;
    public static final int PDF417_SCAN_TYPE = 1 << 3;
    public static final int CODE39_SCAN_TYPE = 1 << 4;
    public static final int CODE93_SCAN_TYPE = 1 << 5;
    public static final int CODE128_SCAN_TYPE = 1 << 6;
    public static final int EAN13_SCAN_TYPE = 1 << 7;
    public static final int EAN8_SCAN_TYPE = 1 << 8;
    public static final int ITF14_SCAN_TYPE = 1 << 9;
    public static final int UPCCODE_A_SCAN_TYPE = 1 << 10;
    public static final int UPCCODE_E_SCAN_TYPE = 1 << 11;
    public static final int CODABAR_SCAN_TYPE = 1 << 12;

    public String originalValue;
    public int scanType;
    /**
     * Zoom the kit suggests; 1 means none.
     */
    public double zoomValue;
}
