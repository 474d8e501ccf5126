/*
 * A barcode-scanning camera view that forwards preview frames to a BarcodeReader on a background
 * HandlerThread and reports results to the scan listener inherited from BarCoderView. The volatile
 * isStop flag keeps frames from piling up: onPreviewFrame sets it before posting a read, and the
 * posted task clears it after the read returns. startScan creates the thread, makes this view the
 * reader's listener and clears isStop; stopScan undoes each of these steps and sets isStop, so
 * frames that arrive after it are dropped. A result with no text but a zoom value other than 1
 * triggers tryZoom when auto zoom is on.
 */
package cn.talralia.scan.rn;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import cn.talralia.scan.code.BarcodeFormat;
import cn.talralia.scan.code.BarcodeReader;
import cn.talralia.scan.code.CodeResult;
import cn.talralia.scan.util.BarCodeUtil;
import cn.talralia.scan.view.BarCoderView;
import cn.talralia.scan.view.ScanBoxView;
import cn.talralia.scan.view.ScanListener;

import com.talralia.commodule.util.MLog;

public class RCTCameraView extends BarCoderView implements ScanBoxView.ScanBoxClickListener, BarcodeReader.ReadCodeListener {

    /**
     * Mode values passed to setScanMode; the view manager sets SCAN_MODE_TINY on every view it
     * creates.
     */
    public static final int SCAN_MODE_MIX = 0;
    public static final int SCAN_MODE_TINY = 1;
    public static final int SCAN_MODE_BIG = 2;

    private final String TAG = getClass().getSimpleName();

    private BarcodeReader mReader;
    private boolean isAutoZoom = true;

    private ScanListener.AnalysisBrightnessListener brightnessListener;

    private static final int DARK_LIST_SIZE = 4;

    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    public RCTCameraView(@NonNull Context context) {
        super(context);
        mReader = BarcodeReader.getInstance(context);
    }

    private volatile boolean isStop;

    @Override
    public void onPreviewFrame(final byte[] data, final int left, final int top, final int width, final int height, final int rowWidth, final int rowHeight) {
        if (isStop) {
            return;
        }
        // The flag is set before posting, so frames delivered while a read is running return early
        // instead of queuing behind it.
        isStop = true;
        // With no handler, which is the case before startScan or after stopScan, the frame is
        // dropped and isStop stays true, so later frames are dropped too until startScan clears
        // it.
        if (backgroundHandler != null) {
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    mReader.read(data, left, top, width, height, rowWidth, rowHeight);
                    // The flag is cleared only after read returns, which lets the next frame
                    // through.
                    isStop = false;
                }
            });
        }
    }

    private void startBackGroundThread() {
        // Guarded so that repeated startScan calls reuse one thread instead of starting another.
        if (backgroundThread == null) {
            backgroundThread = new HandlerThread("backgroundThread");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    private void stopBackgroundThread() {
        if (backgroundThread != null) {
            // quit drops pending frame tasks, and join waits for a running read to end, so the
            // fields are cleared only after the thread has finished.
            backgroundThread.quit();
            try {
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void setAnalysisBrightnessListener(ScanListener.AnalysisBrightnessListener brightnessListener) {
        this.brightnessListener = brightnessListener;
    }

    public void setBarcodeFormat(BarcodeFormat... format) {
        // A null or empty argument leaves the reader's current formats unchanged.
        if (format == null || format.length == 0) {
            return;
        }
        mReader.setBarcodeFormat(format);
    }

    /**
     * Measures with EXACTLY specs at the current size and lays the view out at its current bounds,
     * so a layout request takes effect when this runnable runs on the UI thread.
     */
    private final Runnable measureAndLayout = new Runnable() {
        @Override
        public void run() {
            measure(
                    View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(getHeight(), View.MeasureSpec.EXACTLY));
            layout(getLeft(), getTop(), getRight(), getBottom());
        }
    };

    @Override
    public void requestLayout() {
        super.requestLayout();
        // The runnable is posted only once the view has a non-zero size; before that it would
        // measure at zero.
        if (getWidth() > 0 && getHeight() > 0) {
            post(measureAndLayout);
        }
    }

    public void enableOpenCV(boolean enable) {
        mReader.enableCVDetect(enable);
    }

    @Override
    public void startScan() {
        // The thread and listener are set up before the camera starts so the first frames have a
        // handler to go to; isStop is cleared last, which opens the gate.
        startBackGroundThread();
        mReader.setReadCodeListener(this);
        super.startScan();
        mReader.prepareRead();
        isStop = false;
    }

    public void setContinuous(boolean continuous){
        // Passing false sets isStop, which blocks new frames until a pending read clears it or
        // startScan runs; passing true clears it.
        isStop = !continuous;
    }

    @Override
    public void stopScan() {
        // Preview stops before the thread is joined, and isStop is set last so any frame delivered
        // afterwards is dropped.
        super.stopScan();
        stopBackgroundThread();
        mCameraSurface.closeFlashlight();
        mReader.setReadCodeListener(null);
        mReader.stopRead();
        isStop = true;
    }


    @Override
    public void onReadCodeResult(CodeResult result) {
        if (result == null) {
            return;
        }
        MLog.i(TAG, "result : " + result.toString());
        // A result with text goes to the listener; a result with empty text can still carry a zoom
        // value.
        if (!TextUtils.isEmpty(result.getText())) {
            if (mScanListener != null) {
                mScanListener.onScanSuccess(result.getText(), result.getFormat());
            }
        } else {
            // Zoom is attempted only when auto zoom is on and the result's zoom value differs from
            // 1.
            if (isAutoZoom && result.getZoomValue() != 1) {
                tryZoom(result);
            }
        }
    }


    @Override
    public void onFlashLightClick() {
    }


    public void setBoxSize(int size) {
        mScanBoxView.setBorderSize(size);
    }

    public void setBoxLeft(int left) {
        mScanBoxView.setmBoxLeft(left);
    }

    public void setBoxTop(int top) {
        mScanBoxView.setmBoxTop(top);
    }

    public void setMaxBoxSize(int size){
        mScanBoxView.setMAX_BOX_SIZE(size);
    }

    @Override
    public void onFocus() {
        MLog.d(TAG, "not found code too many times , try focus");
        mCameraSurface.onFrozen();
    }

    @Override
    public void onAnalysisBrightness(boolean isDark) {
        BarCodeUtil.d("isDark : " + isDark);
        if (brightnessListener != null) {
            brightnessListener.onAnalysisBrightness(isDark);
        }
    }

    public void resetZoom() {
        // Without the CAMERA permission granted, resetting the zoom does nothing.
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            handleAutoZoom(0);
        }
    }

    public void setDecodePolicy(int policy) {
        mReader.setDecodePolicy(policy);
    }

    public void setAutoZoom(boolean autoZoom) {
        isAutoZoom = autoZoom;
    }

    @Override
    public void openFlashLight() {
        super.openFlashlight();
    }

    @Override
    public void closeFlashLight() {
        super.closeFlashlight();
    }
}
