/*
 * Registers this app's native modules with React Native. It also hands the React context to the
 * shared EventEmitter before any module is built. Native code can send events to JavaScript only
 * after this package has run.
 */
package com.taldevik.module

import android.view.View
import com.brilevio.RangersAppLogEmitter
import com.brilevio.RangersApplogReactnativePluginModule
import com.syvotec.VersionUpdateModule
import com.taldevik.module.serial.RCTBluetoothSerialModule
import com.taldevik.support.EventEmitter
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import java.util.Collections

class MainRNPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
    // Runs each time the bridge asks for modules, so a reloaded bridge replaces the old context in
    // EventEmitter.
    EventEmitter.setReactContext(reactContext)
    // Nine modules in total, each built with the same React context.
    val ret = mutableListOf<NativeModule>()
    ret.add(KeyBoardModule(reactContext))
    ret.add(MainRNModule(reactContext))
    ret.add(PrintModule(reactContext))
    ret.add(OrientationModule(reactContext))
    ret.add(CommonModule(reactContext))
    ret.add(RCTBluetoothSerialModule(reactContext))
    ret.add(RangersAppLogEmitter(reactContext))
    ret.add(RangersApplogReactnativePluginModule(reactContext))
    ret.add(VersionUpdateModule(reactContext))
    return ret
  }

  /**
   * This package adds no native UI components.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<View, ReactShadowNode<*>>> {
    return Collections.emptyList()
  }

}
