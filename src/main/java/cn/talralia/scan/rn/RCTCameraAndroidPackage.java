/*
 * Registers the scanner with React Native: createNativeModules supplies one RCTCameraModule bound
 * to the given context, and createViewManagers supplies one RCTCameraViewManager, each in a fixed
 * one-element list.
 */
package cn.talralia.scan.rn;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class RCTCameraAndroidPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new RCTCameraModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.<ViewManager>singletonList(new RCTCameraViewManager());
    }

}
