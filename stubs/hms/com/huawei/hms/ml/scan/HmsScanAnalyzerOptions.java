// Stands in for HMS Scan Kit's com.huawei.hms.ml.scan.HmsScanAnalyzerOptions (not served by any
// registry here): only the members the app uses.
package com.huawei.hms.ml.scan;

public class HmsScanAnalyzerOptions {
    /**
     * Mask of HmsScan.*_SCAN_TYPE; 0 means every type.
     */
    public final int mode;

    private HmsScanAnalyzerOptions(int mode) {
        this.mode = mode;
    }

    public static class Creator {
        private int mode;

        public Creator setHmsScanTypes(int type) {
            mode = type;
            return this;
        }

        /**
         * Still pictures and camera frames are decoded alike here, so this changes nothing.
         */
        public Creator setPhotoMode(boolean photoMode) {
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(mode);
        }
    }
}
