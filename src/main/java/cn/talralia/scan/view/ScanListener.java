package cn.talralia.scan.view;

import cn.talralia.scan.code.BarcodeFormat;

/**
 * Results of a BarCoderView scan.
 */
public interface ScanListener {
    void onScanSuccess(String result, BarcodeFormat format);

    /**
     * No back camera could be opened when scanning started.
     */
    void onOpenCameraError();

    interface AnalysisBrightnessListener {
        void onAnalysisBrightness(boolean isDark);
    }
}
