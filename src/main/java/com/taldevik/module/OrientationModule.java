/*
 * Lets JavaScript set the screen orientation while recording in Utils.isScanPage whether the
 * caller is on the scan page; the flag is written first on every call, even when orientation is
 * left unchanged. Each call asks PermissionUtil.isLock first: when it reports a lock, the portrait
 * and landscape requests do nothing.
 */
package com.taldevik.module;

import android.content.Context;

import com.talralia.commodule.util.PermissionUtil;
import com.taldevik.Utils;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class OrientationModule extends ReactContextBaseJavaModule {

    /**
     * Used only for the lock check; orientation changes target the current activity instead.
     */
    private Context mContext;

    public OrientationModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
    }

    @ReactMethod
    public void lockToPortrait(boolean isScanPage) {
        Utils.isScanPage = isScanPage;
        if (PermissionUtil.isLock(mContext)) {
            return;
        }
        PermissionUtil.lockToPortrait(getCurrentActivity());
    }

    @ReactMethod
    public void lockToLandscape(boolean isScanPage) {
        Utils.isScanPage = isScanPage;
        if (PermissionUtil.isLock(mContext)) {
            return;
        }
        PermissionUtil.lockToLandscape(getCurrentActivity());
    }

    @ReactMethod
    public void unlockAllOrientation(boolean isScanPage) {
        Utils.isScanPage = isScanPage;
        if (PermissionUtil.isLock(mContext)) {
            // While the lock holds, unlocking keeps the screen in portrait.
            PermissionUtil.lockToPortrait(getCurrentActivity());
            return;
        }
        PermissionUtil.unlockAllOrientation(getCurrentActivity());
    }

    @Override
    public String getName() {
        return "OrientationModule";
    }
}
