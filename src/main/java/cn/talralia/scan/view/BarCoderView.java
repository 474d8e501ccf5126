package cn.talralia.scan.view;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.widget.FrameLayout;

import cn.talralia.scan.code.CodeResult;

/**
 * Camera preview with the scan box on top. Each preview frame is handed to
 * onPreviewFrame(byte[], int, int, int, int, int, int) with the box's rectangle in preview
 * coordinates; subclasses decode it.
 */
public class BarCoderView extends FrameLayout implements Camera.PreviewCallback {

    protected CameraSurface mCameraSurface;
    protected ScanBoxView mScanBoxView;
    protected ScanListener mScanListener;

    public BarCoderView(Context context) {
        super(context);
        mCameraSurface = new CameraSurface(context, this);
        mScanBoxView = new ScanBoxView(context);
        addView(mCameraSurface);
        addView(mScanBoxView);
    }

    public void setScanListener(ScanListener scanListener) {
        mScanListener = scanListener;
    }

    /**
     * The scan modes (RCTCameraView.SCAN_MODE_*) pick nothing here: HwsDecode reads codes of
     * every size the same way.
     */
    public void setScanMode(int scanMode) {
    }

    /**
     * Opens the camera and starts the preview; reports onOpenCameraError when no back camera
     * opens.
     */
    public void startScan() {
        if (!mCameraSurface.openCamera() && mScanListener != null) {
            mScanListener.onOpenCameraError();
        }
    }

    /**
     * Stops the preview; the camera stays open until closeCamera.
     */
    public void stopScan() {
        mCameraSurface.stopPreview();
    }

    public void closeCamera() {
        mCameraSurface.closeCamera();
    }

    public void onDestroy() {
        closeCamera();
    }

    /**
     * Zooms by the factor the decoder suggests.
     */
    public void tryZoom(CodeResult result) {
        mCameraSurface.zoomBy(result.getZoomValue());
    }

    /**
     * Sets the camera's zoom step; 0 is no zoom.
     */
    public void handleAutoZoom(int zoom) {
        mCameraSurface.setZoom(zoom);
    }

    public void openFlashlight() {
        mCameraSurface.openFlashlight();
    }

    public void closeFlashlight() {
        mCameraSurface.closeFlashlight();
    }

    /**
     * Maps the scan box to the preview frame, which is stretched over the whole view after the
     * display rotation. With rotation 0 a 640x480 view over a 640x480 preview gives the box as is.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        int width = mCameraSurface.mPreviewWidth, height = mCameraSurface.mPreviewHeight;
        int w = getWidth(), h = getHeight();
        Rect box = mScanBoxView.getBoxRect(w, h);
        // Each 90 degrees of display rotation turns the box back a quarter turn into the frame.
        for (int i = 0; i < mCameraSurface.mDisplayOrientation; i += 90) {
            box.set(box.top, w - box.right, box.bottom, w - box.left);
            int swap = w;
            w = h;
            h = swap;
        }
        int left = box.left * width / w, top = box.top * height / h;
        onPreviewFrame(data, left, top, box.right * width / w - left, box.bottom * height / h - top, width, height);
    }

    /**
     * One preview frame (NV21), with the scan box's rectangle in it and the frame's size.
     */
    public void onPreviewFrame(byte[] data, int left, int top, int width, int height, int rowWidth, int rowHeight) {
    }
}
