/*
 * Wraps runtime permission checks for a React Native host activity and sets or releases its screen
 * orientation. permissionsCheck collects the permissions not yet granted and asks for them through
 * the PermissionAwareActivity interface with request code 1. It reports through
 * PermissionRequestCallback: success when nothing was missing or everything is granted, and reject
 * with E_PERMISSIONS_MISSING when any permission is denied. The other helpers read the system
 * auto-rotate setting or set the activity's requested orientation.
 */
package com.talralia.commodule.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    /**
     * Codes passed to reject. E_CALLBACK_ERROR means success() itself threw.
     */
    public static final String E_CALLBACK_ERROR = "E_CALLBACK_ERROR";
    public static final String E_PERMISSIONS_MISSING = "E_PERMISSION_MISSING";
    
    /**
     * success runs on the caller's thread when nothing is missing. Otherwise the permission-result
     * listener calls success or reject.
     */
    public interface PermissionRequestCallback {
        void reject(String code, String message, Throwable error);

        void success();
    }
    
    public static void permissionsCheck(Activity activity, List<String> requiredPermissions, final PermissionRequestCallback callback) {
        // A null activity returns without calling the callback.
        if (activity == null) {
            return;
        }
        List<String> missingPermissions = new ArrayList<>();
        for (String permission : requiredPermissions) {
            int status = ActivityCompat.checkSelfPermission(activity, permission);
            if (status != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        
        if (!missingPermissions.isEmpty()) {
            // The activity must implement PermissionAwareActivity, as React Native host activities
            // do, or this cast throws ClassCastException.
            PermissionAwareActivity permissionAwareActivity = (PermissionAwareActivity) activity;
            PermissionListener listener  = new PermissionListener() {
                @Override
                public boolean onRequestPermissionsResult(int requestCode, String[] requestedPermissions, int[] grantResults) {
                    // Only request code 1, matching the request below, reaches the callback. Other
                    // codes return without calling it.
                    if (requestCode == 1) {
                        for (int grantResult : grantResults) {
                            // A single denied permission rejects the whole request.
                            if (grantResult == PackageManager.PERMISSION_DENIED) {
                                callback.reject(E_PERMISSIONS_MISSING, "Required permission missing", null);
                                return true;
                            }
                        }
                        
                        // Permission Granted
                        try {
                            // An exception from success is routed to reject rather than escaping
                            // into the permission-result dispatch.
                            callback.success();
                        } catch (Exception e) {
                            callback.reject(E_CALLBACK_ERROR, "Unknown error", e);
                        }
                    }
                    // Returning true tells the React host this listener has finished handling the
                    // result.
                    return true;
                }
            };
            
            permissionAwareActivity.requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]),
                    1,
                    listener
            );
        } else {
            // all permissions granted
            try {
                // When everything is already granted, success runs synchronously with the same
                // reject fallback.
                callback.success();
            } catch (Exception e) {
                callback.reject(E_CALLBACK_ERROR, "Unknown error", e);
            }
        }
    }
    
    public static boolean isLock(Context context) {
        try {
            // An auto-rotate value of 0 means rotation is locked. A missing setting or a read
            // failure is printed and reported as not locked.
            int autoRotate = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
            return autoRotate == 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void lockToPortrait(Activity activity) {
        if (activity == null) {
            return;
        }
        // Fixes the activity in portrait whatever the sensor reports.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void unlockAllOrientation(Activity activity) {
        if (activity == null) {
            return;
        }
        // SENSOR follows the physical orientation sensor even when the user has turned auto-rotate
        // off.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public static void lockToLandscape(Activity activity) {
        if (activity == null) {
            return;
        }
        // Fixes the activity in landscape whatever the sensor reports.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
}
