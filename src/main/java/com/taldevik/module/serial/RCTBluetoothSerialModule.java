/*
 * React Native bridge module with no methods of its own; JS finds it in NativeModules under the
 * name getName returns.
 */
package com.taldevik.module.serial;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * Bridge module registered as "RCTBluetoothSerial" by MainRNPackage.
 */
public class RCTBluetoothSerialModule extends ReactContextBaseJavaModule {

    public RCTBluetoothSerialModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RCTBluetoothSerial";
    }
}
