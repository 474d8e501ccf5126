package com.talralia.commodule.util;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class RNUtils {

    /**
     * Emits the event to JS through RCTDeviceEventEmitter; with no React context yet it is dropped.
     */
    public static void sendEventToJs(ReactContext reactContext, String eventName, WritableMap params) {
        if (reactContext == null) {
            return;
        }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
}
