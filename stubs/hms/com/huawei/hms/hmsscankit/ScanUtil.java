// Stands in for HMS Scan Kit's com.huawei.hms.hmsscankit.ScanUtil (not served by any registry
// here): only the member the app uses, decoding with com.google.zxing:core.
package com.huawei.hms.hmsscankit;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ScanUtil {
    /**
     * The zxing format of each HmsScan type: index i is the type 1 << i.
     */
    private static final List<BarcodeFormat> FORMATS = Arrays.asList(BarcodeFormat.QR_CODE,
            BarcodeFormat.AZTEC, BarcodeFormat.DATA_MATRIX, BarcodeFormat.PDF_417, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.ITF, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODABAR);

    /**
     * Decodes one code of the options' types from the bitmap, which is left as it is. Returns
     * null when none is found. The zoom value is always 1: zxing suggests none.
     */
    public static HmsScan[] decodeWithBitmap(Context context, Bitmap bitmap, HmsScanAnalyzerOptions options) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int i = 0; i < FORMATS.size(); i++) {
            if (options.mode == 0 || (options.mode & 1 << i) != 0) {
                formats.add(FORMATS.get(i));
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels))), hints);
            HmsScan scan = new HmsScan();
            scan.originalValue = result.getText();
            scan.scanType = 1 << FORMATS.indexOf(result.getBarcodeFormat());
            scan.zoomValue = 1;
            return new HmsScan[]{scan};
        } catch (NotFoundException e) {
            return null;
        }
    }
}
