/*
 * Gives the process one barcode reader that forwards each call to a swappable IDecode core, which
 * is always HwsDecode here. getInstance(Context) creates the singleton, and its constructor
 * installs that core. Callers then set formats and a ReadCodeListener, call prepareRead, feed
 * frames or bitmaps, and call stopRead when done. Frame reads report only through the listener,
 * while bitmap reads also return the result.
 */
package cn.talralia.scan.code;

import android.content.Context;
import android.graphics.Bitmap;

import cn.talralia.scan.code.decodepolicy.DecodeCoreType;
import cn.talralia.scan.code.decodepolicy.HwsDecode;
import cn.talralia.scan.code.decodepolicy.IDecode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class BarcodeReader implements IDecode {
    private IDecode iDecode;
    private Context context;
    private static BarcodeReader instance;

    //设置回调
    public interface ReadCodeListener {
        void onFocus();

        /**
         * HwsDecode passes null here when a frame or bitmap yields no code, or when its context is
         * gone.
         */
        void onReadCodeResult(CodeResult result);

        void onAnalysisBrightness(boolean isDark);
    }

    /**
     * Double-checked lazy creation: later calls return the first instance and ignore the context
     * they pass.
     */
    public static BarcodeReader getInstance(Context context) {
        if (instance == null) {
            synchronized (BarcodeReader.class) {
                if (instance == null) {
                    instance = new BarcodeReader(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns null until getInstance(Context) has run once.
     */
    public static BarcodeReader getInstance() {
        return instance;
    }

    private BarcodeReader(Context context) {
        this.context = context;
        setDecodePolicy(DecodeCoreType.HWS_DECODE);
    }

    /**
     * 设置条码模式
     */
    @Override
    public void setBarcodeFormat(BarcodeFormat... formats) {
        if (iDecode != null) {
            iDecode.setBarcodeFormat(formats);
        }
    }

    /**
     * 切换解码核心
     */
    public void setDecodePolicy(@DecodePolicy int policy) {
        // Each call with HWS_DECODE builds a fresh core, which drops the formats and listener set
        // on the old one, so set them again afterwards; any other value keeps the current core.
        if (policy == DecodeCoreType.HWS_DECODE) {
            iDecode = new HwsDecode(context);
        }
    }

    @Override
    public CodeResult read(Bitmap bitmap) {
        if (iDecode != null) {
            return iDecode.read(bitmap);
        }
        return null;
    }

    @Override
    public void setReadCodeListener(ReadCodeListener readCodeListener) {
        if (iDecode != null) {
            iDecode.setReadCodeListener(readCodeListener);
        }
    }

    private int[] getNativeFormats(BarcodeFormat... formats) {
        int size = formats.length;
        int[] nativeFormats = new int[size];
        for (int i = 0; i < size; i++) {
            nativeFormats[i] = formats[i].ordinal();
        }
        return nativeFormats;
    }

    // 结果通过ReadCodeListener回调，此处始终返回null
    @Override
    public CodeResult read(byte[] data, int cropLeft, int cropTop, int cropWidth, int cropHeight, int previewWidth, int previewHeight) {
        // Exceptions from the core are printed and swallowed, such as a crop rectangle that falls
        // outside the preview bitmap.
        try {
            if (iDecode != null) {
                iDecode.read(data, cropLeft, cropTop, cropWidth, cropHeight, previewWidth, previewHeight);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void enableCVDetect(boolean enable) {
    }

    @Override
    public void prepareRead() {
        if (iDecode != null) {
            iDecode.prepareRead();
        }
    }

    @Override
    public void stopRead() {
        if (iDecode != null) {
            iDecode.stopRead();
        }
    }

    /**
     * Source-only marker for the int ids from DecodeCoreType that setDecodePolicy takes.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Target(ElementType.PARAMETER)
    public @interface DecodePolicy {
    }
}
