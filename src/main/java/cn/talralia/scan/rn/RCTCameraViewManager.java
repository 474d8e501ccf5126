/*
 * Creates RCTCameraView instances for React Native under the name "RCTCameraAndroid" and drives
 * their camera lifecycle from both host activity events and numeric props sent from JavaScript.
 * Each lifecycle method acts on the single current view in cameraView: the most recently created
 * view, unless a lifecycle prop or onDropViewInstance has pointed it elsewhere. isDestroy records
 * whether that view is stopped, so a plain resume restarts scanning only after a pause or destroy,
 * while the forced variant restarts it regardless. The manager is also the ScanListener of every
 * view it creates and forwards decoded text to JavaScript.
 */
package cn.talralia.scan.rn;

import cn.talralia.scan.code.BarcodeFormat;
import cn.talralia.scan.util.BarCodeUtil;
import cn.talralia.scan.util.ScreenUtil;
import cn.talralia.scan.view.ScanListener;

import com.talralia.commodule.util.MLog;
import com.talralia.commodule.util.RNUtils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class RCTCameraViewManager extends ViewGroupManager<RCTCameraView> implements LifecycleEventListener, ScanListener {

    /**
     * Context of the latest createViewInstance call; scan events for all views are sent through
     * it.
     */
    private ReactContext reactContext;

    private static final String REACT_CLASS = "RCTCameraAndroid";
    /**
     * onHostDestroy sets this list to null, and createViewInstance recreates it when a view is
     * made afterwards.
     */
    private List<RCTCameraView> cameraViews = new ArrayList<>();
    private RCTCameraView cameraView;
    private boolean isContinuousScan = true;//是否是连扫

    /**
     * Starts true so the first onHostResume starts scanning; onHostForceResume clears it, and
     * pause or destroy set it again.
     */
    private boolean isDestroy = true;//避免多次触发某个生命周期

    @Override
    synchronized public RCTCameraView createViewInstance(ThemedReactContext reactContext) {
        if (cameraViews == null) {
            cameraViews = new ArrayList<>();
        }
        this.reactContext = reactContext;
        BarCodeUtil.setDebug(false);
        this.reactContext.addLifecycleEventListener(this);
        RCTCameraView view = new RCTCameraView(reactContext);
        view.setScanListener(this);
        // Every new view starts in tiny mode with OpenCV off and auto zoom on; the autoZoom prop
        // can change the last of these.
        view.setScanMode(RCTCameraView.SCAN_MODE_TINY);
        view.enableOpenCV(false);//暂未开启open cv功能
        view.setAutoZoom(true);
        cameraView = view;
        cameraViews.add(view);
        return view;
    }

    @Override
    public void onHostResume() {
        if (!isDestroy) {
            return;
        }
        onHostForceResume();
    }

    //强制恢复，不检查 isDestroy
    private void onHostForceResume() {
        if (cameraView != null) {
            MLog.i(REACT_CLASS, "onHostResume viewId = " + cameraView.getId());
            cameraView.startScan();
            if (isContinuousScan) {
                cameraView.resetZoom();
            }
            // Cleared only when a current view exists; with no view, isDestroy keeps its old
            // value.
            isDestroy = false;
        }
    }

    @Override
    public void onHostPause() {
        if (cameraView != null) {
            MLog.i(REACT_CLASS, "onHostPause viewId = " + cameraView.getId());
            cameraView.stopScan();
            // Scanning and its background thread stop before the camera is closed.
            cameraView.closeCamera();
            isDestroy = true;
        }
    }

    @Override
    public void onHostDestroy() {
        if (cameraViews != null) {
            // Destroy drops the whole list but stops and destroys only the current view.
            cameraViews.clear();
            cameraViews = null;
        }
        if (cameraView != null) {
            MLog.i(REACT_CLASS, "onHostDestroy  viewId = " + cameraView.getId());
            cameraView.stopScan();
            cameraView.closeCamera();
            cameraView.onDestroy();
            isDestroy = true;
        }
    }

    @ReactProp(name = "onForceResumeCamera")
    public void onForceResumeCamera(RCTCameraView view, int camera) {
        // Only positive values act; React Native calls a prop setter when the prop's value
        // changes, so JavaScript must send a new positive value to trigger it again.
        if (camera > 0) {
            setCurView(view);
            onHostForceResume();
        }
    }

    @ReactProp(name = "onResumeCamera")
    public void onResumeCamera(RCTCameraView view, int camera) {
        if (camera > 0) {
            setCurView(view);
            // Unlike onForceResumeCamera, this goes through the isDestroy check and does nothing
            // if the view is already running.
            onHostResume();
        }
    }

    @ReactProp(name = "onStopCamera")
    public void onStopCamera(RCTCameraView view, int camera) {
        if (camera > 0) {
            setCurView(view);
            onHostPause();
        }
    }

    @ReactProp(name = "onDestroy")
    public void onDestroy(RCTCameraView view, int destroy) {
        if (destroy > 0) {
            setCurView(view);
            onHostDestroy();
        }
    }

    private void setCurView(RCTCameraView view) {
        cameraView = view;
    }

    @Override
    public void onDropViewInstance(RCTCameraView view) {
        //组件被销毁的时候，要去销毁扫码的页面！
        MLog.i(REACT_CLASS, "onDropViewInstance viewId = " + view.getId());
        // The dropped view is made current so onHostPause stops and closes it; clearing cameraView
        // afterwards means later host events do nothing until another view becomes current.
        cameraView = view;
        onHostPause();
        super.onDropViewInstance(view);

        if (cameraViews != null && cameraViews.contains(view)) {
            cameraViews.remove(view);
        }
        cameraView = null;
    }

    @ReactProp(name = "maxBoxSize")
    public void setMaxBoxSize(RCTCameraView view, int maxSize) {
        view.setMaxBoxSize(maxSize);
    }

    @ReactProp(name = "boxSize")
    public void setBoxSize(RCTCameraView view, int boxSize) {
        view.setBoxSize(boxSize);
    }

    @ReactProp(name = "boxLeft")
    public void setBoxLeft(RCTCameraView view, int boxLeft) {
        view.setBoxLeft(boxLeft);
    }

    @ReactProp(name = "boxTop")
    public void setBoxTop(RCTCameraView view, int boxTop) {
        view.setBoxTop(boxTop);
    }

    @ReactProp(name = "autoZoom")
    public void setAutoZoom(RCTCameraView view, boolean autoZoom) {
        view.setAutoZoom(autoZoom);
    }

    @ReactProp(name = "supportLandScapeScan")
    public void setSupportLandscapeScan(RCTCameraView view, boolean supportLandscapeScan) {
        // Written to a static field in ScreenUtil, so it applies to every view, not only the one
        // passed in.
        ScreenUtil.supportLandscapeScan = supportLandscapeScan;
    }

    @ReactProp(name = "isOpenFlashLight")
    public void setTorchMode(RCTCameraView view, boolean isOpen) {
        if (isOpen) {
            view.openFlashLight();
        } else {
            view.closeFlashLight();
        }
    }

    @ReactProp(name = "barCodeTypes")
    public void setBarCodeTypes(RCTCameraView view, ReadableArray barCodeTypes) {
        if (barCodeTypes == null) {
            return;
        }

        EnumSet<BarcodeFormat> types = EnumSet.noneOf(BarcodeFormat.class);
        for (int i = 0; i < barCodeTypes.size(); i++) {
            // valueOf throws IllegalArgumentException for a name that is not a BarcodeFormat
            // constant; the EnumSet drops duplicates, and an empty array gives an empty set, which
            // setBarcodeFormat ignores.
            types.add(BarcodeFormat.valueOf(barCodeTypes.getString(i)));
        }

        view.setBarcodeFormat(types.toArray(new BarcodeFormat[0]));

    }

    @ReactProp(name = "type")
    public void setType(RCTCameraView view, final int type) {

    }

    @ReactProp(name = "flashMode")
    public void setFlashMode(RCTCameraView view, int torchMode) {

    }

    @Override
    public void onScanSuccess(final String result, BarcodeFormat format) {
        // Emits to JS on the UI thread, with or without a current activity.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WritableMap event = Arguments.createMap();
                // If the text ends with a NUL character, every NUL in it is removed, not only the
                // trailing one.
                if (result.endsWith("\0")) {
                    event.putString("code", result.replace("\0", ""));
                } else {
                    event.putString("code", result);
                }
                // The event goes out through the context of the most recently created view.
                RNUtils.sendEventToJs(reactContext, "CameraBarCodeReadAndroid", event);
            }
        });
    }

    @Override
    public void onOpenCameraError() {
        // Camera open errors are only logged; nothing is sent to JavaScript.
        MLog.i("ScanCode >>> ", "onOpenCameraError");
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }


}
