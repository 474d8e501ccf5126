package cn.talralia.scan.view;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * Shows the back camera's preview and hands every preview frame (NV21) to the callback. The
 * preview starts once the camera is open and the surface has reported its size.
 */
public class CameraSurface extends SurfaceView implements SurfaceHolder.Callback {

    private final Camera.PreviewCallback mPreviewCallback;
    private Camera mCamera;
    private boolean mSurfaceReady;
    /**
     * Size of the preview frames, and the clockwise rotation (0, 90, 180 or 270) that shows them
     * upright on the screen. Set when the camera opens.
     */
    int mPreviewWidth, mPreviewHeight, mDisplayOrientation;

    public CameraSurface(Context context, Camera.PreviewCallback previewCallback) {
        super(context);
        mPreviewCallback = previewCallback;
        getHolder().addCallback(this);
    }

    /**
     * Opens the first back camera unless one is open, and starts the preview if the surface is
     * ready. Returns false when no back camera could be opened.
     */
    boolean openCamera() {
        if (mCamera == null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras() && mCamera == null; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    try {
                        mCamera = Camera.open(i);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }
            if (mCamera == null) {
                return false;
            }
            int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            mDisplayOrientation = (info.orientation - rotation * 90 + 360) % 360;
            mCamera.setDisplayOrientation(mDisplayOrientation);
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;
        }
        if (mSurfaceReady) {
            startPreview();
        }
        return true;
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            e.printStackTrace();
        }
        mCamera.setPreviewCallback(mPreviewCallback);
        mCamera.startPreview();
    }

    void stopPreview() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
        }
    }

    void closeCamera() {
        stopPreview();
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    public void openFlashlight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void closeFlashlight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlashMode(String mode) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(mode);
            mCamera.setParameters(parameters);
        }
    }

    /**
     * Focuses again; called when codes have not been found for a while.
     */
    public void onFrozen() {
        if (mCamera != null) {
            mCamera.autoFocus(null);
        }
    }

    /**
     * Sets the zoom step (0 to the camera's maximum). Cameras that cannot zoom ignore it.
     */
    void setZoom(int zoom) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.isZoomSupported()) {
                parameters.setZoom(zoom);
                mCamera.setParameters(parameters);
            }
        }
    }

    /**
     * Zooms in by the given factor of the current zoom ratio, to the first zoom step that reaches
     * it.
     */
    void zoomBy(double factor) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.isZoomSupported()) {
                List<Integer> ratios = parameters.getZoomRatios();
                double target = ratios.get(parameters.getZoom()) * factor;
                int zoom = 0;
                while (zoom < parameters.getMaxZoom() && ratios.get(zoom) < target) {
                    zoom++;
                }
                setZoom(zoom);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The preview starts on surfaceChanged, which always follows.
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mSurfaceReady = true;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        stopPreview();
    }
}
