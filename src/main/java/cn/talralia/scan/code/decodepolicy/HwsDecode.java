/*
 * Decodes barcodes from camera frames with the scan kit's ScanUtil. A RenderScript YUV-to-RGB
 * intrinsic turns the frame bytes into a full-preview RGBA bitmap, and a viewfinder rectangle is
 * cut from it. read(Bitmap) then decodes the crop, maps the first hit to a CodeResult and reports
 * it, or null, to the ReadCodeListener. prepareRead and stopRead gate frame reads through
 * isStopRead and bound the lifetime of the frame allocations. setBarcodeFormat builds the type
 * mask that every decode uses.
 */
package cn.talralia.scan.code.decodepolicy;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import cn.talralia.scan.code.BarcodeFormat;
import cn.talralia.scan.code.BarcodeReader;
import cn.talralia.scan.code.CodeResult;
import com.talralia.commodule.util.BitmapUtil;
import cn.talralia.scan.util.SaveImageUtil;
import cn.talralia.scan.util.ScreenUtil;

import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.lang.ref.WeakReference;

public class HwsDecode implements IDecode {
    private String TAG = getClass().getSimpleName();
    private WeakReference<Context> contextWeakReference;
    private Context mContext;
    /**
     * Starts true, so camera frames are dropped until prepareRead is called.
     */
    private boolean isStopRead = true;
    private RenderScript rs;
    /**
     * yuvType doubles as the flag that the in/out allocations exist; stopRead clears it.
     */
    private Type.Builder yuvType, rgbaType;
    private Allocation in, out;
    private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;
    /**
     * Bit mask of HmsScan type constants, built by setBarcodeFormat and passed to the analyzer
     * options on every decode.
     */
    private int hwsScanType = 0;
    private BarcodeReader.ReadCodeListener readCodeListener;

    /**
     * The RenderScript context and the YUV-to-RGB script are created once per decoder and reused
     * for all frames and scans.
     */
    public HwsDecode(Context context) {
        contextWeakReference = new WeakReference<>(context);
        //创建RenderScript
        rs = RenderScript.create(context);
        // 创建脚本
        yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
        mContext = context;
    }

    @Override
    public void setReadCodeListener(BarcodeReader.ReadCodeListener readCodeListener) {
        this.readCodeListener = readCodeListener;
    }

    @Override
    public CodeResult read(byte[] data, int cropLeft, int cropTop, int cropWidth, int cropHeight, int previewWidth, int previewHeight) {
        //转换为RGBA位图后截取取景框区域

        if (isStopRead) {
            return null;
        }

        // Allocations are sized from the first frame after prepareRead. Later frames must keep
        // the same data length and preview size until stopRead.
        if (yuvType == null) {
            // in is a one-dimensional byte buffer of exactly data.length. For example, a 1280x720
            // NV21 frame gives 1280*720*3/2 = 1,382,400 bytes.
            yuvType = new Type.Builder(rs, Element.U8(rs)).setX(data.length);
            in = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);

            // out holds previewWidth x previewHeight RGBA pixels, so the preview size must
            // describe the same frame that data encodes.
            rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(previewWidth).setY(previewHeight);
            out = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);
        }


        // Copy the frame in, run the intrinsic over every output pixel, then copy the RGBA result
        // into a new bitmap of the preview size.
        in.copyFrom(data);
        yuvToRgbIntrinsic.setInput(in);


        yuvToRgbIntrinsic.forEach(out);

        Bitmap bitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
        out.copyTo(bitmap);

        if (!ScreenUtil.supportLandscapeScan) { //不支持横屏二维码解析
            // Portrait path: crop at (cropLeft, cropTop). createBitmap throws if the rectangle
            // exceeds the preview, and the exception reaches the caller. Only the crop is kept,
            // and read(Bitmap) hands it on to BitmapUtil.recycleBitmap.
            Bitmap cropBitmap = Bitmap.createBitmap(bitmap, cropLeft, cropTop, cropWidth, cropHeight);
            BitmapUtil.recycleBitmap(bitmap);
            return read(cropBitmap);
        } else {
            try {
                // 支持横屏二维码扫描（取景框垂直居中）
                int offsetY = (bitmap.getHeight() - cropHeight) / 2;
                // The crop is centred vertically and cropTop is ignored. For example, with a
                // preview height of 720 and cropHeight 400, offsetY is (720-400)/2 = 160, so rows
                // 160 to 559 are kept.
                Bitmap cropBitmap = Bitmap.createBitmap(bitmap, cropLeft, offsetY, cropWidth, cropHeight);
                BitmapUtil.recycleBitmap(bitmap);
                return read(cropBitmap);
            } catch (Exception e) {
                // An out-of-range crop ends here: the method returns null and the listener is not
                // called.
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public CodeResult read(Bitmap bitmap) {
        // Decodes only while the context is still reachable; otherwise the listener gets null.
        if (contextWeakReference.get() != null && bitmap != null) {
            SaveImageUtil.saveImage(bitmap, "crop.jpg");
            // Creating the scanning parameter type instance.
            HmsScanAnalyzerOptions originalOptions = new HmsScanAnalyzerOptions.Creator()
                    .setHmsScanTypes(hwsScanType)
                    .setPhotoMode(false)
                    .create();
            HmsScan[] hmsScans = ScanUtil.decodeWithBitmap(contextWeakReference.get().getApplicationContext(), bitmap, originalOptions);
            // The bitmap goes to BitmapUtil.recycleBitmap after decoding, so this method takes
            // ownership of it and callers must not reuse it.
            BitmapUtil.recycleBitmap(bitmap);
            if (hmsScans != null && hmsScans.length >= 1) {
                // When several codes are found, only the first is reported; its scanType is mapped
                // back to a BarcodeFormat.
                HmsScan hmsScan = hmsScans[0];
                BarcodeFormat barcodeFormat = getBarcodeFormat(hmsScan.scanType);
                CodeResult result = new CodeResult(hmsScan.originalValue, hmsScan.zoomValue, barcodeFormat);
                setReadCodeResult(result);
                return result;
            } else {
                setReadCodeResult(null);
            }
        } else {
            setReadCodeResult(null);
        }
        return null;
    }

    /**
     * The listener is optional; without one, results are only returned.
     */
    private void setReadCodeResult(CodeResult result) {
        if (readCodeListener != null) {
            readCodeListener.onReadCodeResult(result);
        }
    }

    /**
     * Maps one HmsScan type constant back to a BarcodeFormat; any value without a case here gives
     * UNKNOW.
     */
    public static BarcodeFormat getBarcodeFormat(int hmsScanType) {
        BarcodeFormat barcodeFormat = BarcodeFormat.UNKNOW;
        if (hmsScanType == HmsScan.QRCODE_SCAN_TYPE) {
            barcodeFormat = BarcodeFormat.QR_CODE;
        } else if (hmsScanType == HmsScan.DATAMATRIX_SCAN_TYPE) {
            barcodeFormat = BarcodeFormat.DATA_MATRIX;
        } else if (hmsScanType == HmsScan.CODABAR_SCAN_TYPE) {
            barcodeFormat = BarcodeFormat.CODABAR;
        } else if (hmsScanType == HmsScan.CODE39_SCAN_TYPE) {
            barcodeFormat = BarcodeFormat.CODE_39;
        } else if (hmsScanType == HmsScan.CODE93_SCAN_TYPE) {
            barcodeFormat = BarcodeFormat.CODE_93;
        } else if (hmsScanType == HmsScan.CODE128_SCAN_TYPE) {
            barcodeFormat = BarcodeFormat.CODE_128;
        } else if (hmsScanType == HmsScan.EAN8_SCAN_TYPE) {
            barcodeFormat = BarcodeFormat.EAN_8;
        } else if (hmsScanType == HmsScan.ITF14_SCAN_TYPE) {
            barcodeFormat = BarcodeFormat.ITF;
        } else if (hmsScanType == HmsScan.PDF417_SCAN_TYPE) {
            barcodeFormat = BarcodeFormat.PDF_417;
        } else if (hmsScanType == HmsScan.AZTEC_SCAN_TYPE) {
            barcodeFormat = BarcodeFormat.AZTEC;
        } else if (hmsScanType == HmsScan.UPCCODE_A_SCAN_TYPE) {
            barcodeFormat = BarcodeFormat.UPC_A;
        } else if (hmsScanType == HmsScan.UPCCODE_E_SCAN_TYPE) {
            barcodeFormat = BarcodeFormat.UPC_E;
        } else if (hmsScanType == HmsScan.EAN13_SCAN_TYPE) {
            barcodeFormat = BarcodeFormat.EAN_13;
        }
        return barcodeFormat;
    }

    @Override
    public void setBarcodeFormat(BarcodeFormat... formats) {
        // ORs one bit into hwsScanType for each recognised format. Bits from earlier calls stay
        // set, duplicates change nothing, and formats without a case here are ignored.
        for (int i = 0; i < formats.length; i++) {
            if (formats[i] == BarcodeFormat.QR_CODE) {
                hwsScanType |= HmsScan.QRCODE_SCAN_TYPE;
            } else if (formats[i] == BarcodeFormat.DATA_MATRIX) {
                hwsScanType |= HmsScan.DATAMATRIX_SCAN_TYPE;
            } else if (formats[i] == BarcodeFormat.CODABAR) {
                hwsScanType |= HmsScan.CODABAR_SCAN_TYPE;
            } else if (formats[i] == BarcodeFormat.CODE_39) {
                hwsScanType |= HmsScan.CODE39_SCAN_TYPE;
            } else if (formats[i] == BarcodeFormat.CODE_93) {
                hwsScanType |= HmsScan.CODE93_SCAN_TYPE;
            } else if (formats[i] == BarcodeFormat.CODE_128) {
                hwsScanType |= HmsScan.CODE128_SCAN_TYPE;
            } else if (formats[i] == BarcodeFormat.EAN_8) {
                hwsScanType |= HmsScan.EAN8_SCAN_TYPE;
            } else if (formats[i] == BarcodeFormat.ITF) {
                hwsScanType |= HmsScan.ITF14_SCAN_TYPE;
            } else if (formats[i] == BarcodeFormat.PDF_417) {
                hwsScanType |= HmsScan.PDF417_SCAN_TYPE;
            } else if (formats[i] == BarcodeFormat.AZTEC) {
                hwsScanType |= HmsScan.AZTEC_SCAN_TYPE;
            } else if (formats[i] == BarcodeFormat.UPC_A) {
                hwsScanType |= HmsScan.UPCCODE_A_SCAN_TYPE;
            } else if (formats[i] == BarcodeFormat.UPC_E) {
                hwsScanType |= HmsScan.UPCCODE_E_SCAN_TYPE;
            } else if (formats[i] == BarcodeFormat.EAN_13) {
                hwsScanType |= HmsScan.EAN13_SCAN_TYPE;
            }
        }
    }

    @Override
    public void prepareRead() {
        // Only opens the gate; the allocations are built lazily from the next frame.
        isStopRead = false;
    }

    @Override
    public void stopRead() {
        isStopRead = true;
        // The frame allocations are released while stopped; the first frame after prepareRead
        // sizes them again. The context and script stay for the next scan.
        if (yuvType != null) {
            in.destroy();
            out.destroy();
            yuvType = null;
        }
    }
}
