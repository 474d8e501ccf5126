/*
 * Exposes two promise-based methods to JavaScript under the name "RCTMyCameraModule": one reports
 * whether the device has a camera flash, the other lets the user pick a gallery image and decodes
 * a barcode from it. pickImgAndRecognizeCode stores its promise in a field, checks storage
 * permission, and on success opens the picker. The picker's result returns through
 * onActivityResult, which passes only the matching request code to imagePickerResult. That method
 * settles the stored promise: it rejects on cancel or missing data, and otherwise resolves with
 * the decoded text or rejects when nothing is recognized.
 */
package cn.talralia.scan.rn;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.talralia.commodule.util.BitmapUtil;
import com.talralia.commodule.util.PermissionUtil;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class RCTCameraModule extends ReactContextBaseJavaModule implements LifecycleEventListener, ActivityEventListener {

    private static final String TAG = "RCTCameraModule";
    /**
     * Request code that ties the picker's result back to this module in onActivityResult.
     */
    private int REQUEST_CODE_PHOTO = 0x12;//图片选择
    /**
     * Static, so each new module instance overwrites it, and getReactContextSingleton returns the
     * context of the most recently constructed module.
     */
    private static ReactApplicationContext _reactContext;
    private final String E_PICKER_CANCELLED_KEY = "E_PICKER_CANCELLED";
    private final String E_PICKER_NO_DATA_KEY = "E_PICKER_NO_DATA";
    /**
     * Holds the promise of the latest pickImgAndRecognizeCode call; a second call before the first
     * result arrives replaces it, so only the latest promise receives the picker result.
     */
    private Promise promise;

    public RCTCameraModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this._reactContext = reactContext;
        // Registering as an activity event listener is what lets onActivityResult receive the
        // picker's result.
        reactContext.addLifecycleEventListener(this);
        this._reactContext.addActivityEventListener(this);
    }

    static public ReactApplicationContext getReactContextSingleton() {
        return _reactContext;
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // The double-brace initializer adds no entries, so JavaScript receives an empty, read-only
        // constants map.
        final Map<String, Object> constants = new HashMap<String, Object>() {
            {

            }
        };
        return Collections.unmodifiableMap(constants);
    }

    @ReactMethod
    public void pickImgAndRecognizeCode(final Promise promise) {
        this.promise = promise;
        // If permission is refused, the callback rejects with the code and message supplied by
        // PermissionUtil, and the picker is never opened.
        PermissionUtil.permissionsCheck(getCurrentActivity(), new ArrayList<String>() {
            {
                add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }, new PermissionUtil.PermissionRequestCallback() {
            @Override
            public void success() {
                // The current activity is read again when the callback runs; if it is null,
                // initiatePicker returns without starting the picker, so onActivityResult is never
                // reached for this call.
                initiatePicker(getCurrentActivity());
            }

            @Override
            public void reject(String code, String message, Throwable e) {
                promise.reject(code, message, e);
            }
        });

    }

    private void initiatePicker(final Activity activity) {
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, REQUEST_CODE_PHOTO);
    }

    @Override
    public void onActivityResult(Activity activity, final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_CODE_PHOTO) {
            imagePickerResult(activity, resultCode, data);
        }
    }

    /**
     * 处理图片选择结果
     */
    private void imagePickerResult(final Activity activity, final int resultCode, final Intent data) {
        // A result code other than RESULT_CANCELED or RESULT_OK leaves the promise untouched.
        if (resultCode == Activity.RESULT_CANCELED) {
            if (promise != null) {
                promise.reject(E_PICKER_CANCELLED_KEY, "User cancelled image selection");
            }
        } else if (resultCode == Activity.RESULT_OK) {
            if (promise != null) {
                if (data != null) {//识别相册二维码
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(0).setPhotoMode(false).create();
                                // The picked image is loaded through BitmapUtil.compress with the
                                // arguments 480 and 640 and RGB_565 pixels, which take two bytes
                                // each instead of four.
                                Bitmap bitmap = BitmapUtil.compress(activity, data.getData(), 480, 640, Bitmap.Config.RGB_565);
                                HmsScan[] results = ScanUtil.decodeWithBitmap(activity.getApplicationContext(), bitmap, options);
                                // Only the first result is used, and empty or missing text counts
                                // as failure, the same as no result at all.
                                if (results != null && results.length >= 1 && !TextUtils.isEmpty(results[0].originalValue)) {
                                    promise.resolve(results[0].originalValue);
                                } else {
                                    promise.reject(E_PICKER_NO_DATA_KEY, "image recognize failed");
                                }
                            } catch (Exception e) {
                                // Any exception while loading or decoding rejects with the same
                                // no-data code as an empty result.
                                e.printStackTrace();
                                promise.reject(E_PICKER_NO_DATA_KEY, "image recognize failed");
                            }
                        }
                    };
                    thread.start();
                    try {
                        // join makes the calling thread wait for the decode to finish, so
                        // onActivityResult returns only after the promise is settled; an interrupt
                        // ends the wait but not the decode thread.
                        thread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // RESULT_OK with a null intent means no image URI came back, which is reported
                    // as a recognition failure.
                    promise.reject(E_PICKER_NO_DATA_KEY, "image recognize failed");
                }
            }
        }
    }

    @Override
    public void onHostResume() {
    }

    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostDestroy() {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public String getName() {
        // JavaScript finds this module by this name, which differs from the view manager's
        // "RCTCameraAndroid".
        return "RCTMyCameraModule";
    }

    @ReactMethod
    public void hasFlash(ReadableMap options, Promise promise) {
        // options is not read; the answer comes only from the package manager's camera-flash
        // feature flag.
        promise.resolve(getReactApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));
    }
}
