package cn.talralia.scan.util;

import android.graphics.Bitmap;

import com.talralia.commodule.util.BitmapUtil;

import java.io.IOException;

public class SaveImageUtil {
    /**
     * Saves the bitmap under the external storage folder /scan/ for debugging, only while
     * BarCodeUtil debug is on. The bitmap is left for the caller to recycle.
     */
    public static void saveImage(Bitmap bitmap, String name) {
        if (BarCodeUtil.debug) {
            try {
                BitmapUtil.saveBitmap(bitmap, "/scan/", name);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
