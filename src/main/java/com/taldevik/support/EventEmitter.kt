/*
 * Holds one React context for the whole process and uses it to send named events to JavaScript.
 */
package com.taldevik.support

import android.util.Log
import com.taldevik.module.EventName
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule

object EventEmitter {
  private const val TAG = "EventEmitter"

  /**
   * Stays null until MainRNPackage builds its modules. It is overwritten on every rebuild.
   */
  private var mReactContext: ReactApplicationContext? = null

  fun setReactContext(reactContext: ReactApplicationContext?) {
    mReactContext = reactContext
  }

  fun sendEventToRN(eventName: String?, msg: Any?) {
    // Events sent before a context is set are logged and dropped, not queued.
    if (mReactContext == null) {
      Log.e(TAG, "ReactContext is null")
      return
    }
    // A null eventName throws here.
    mReactContext!!.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName!!, msg)
  }

  // 获取RN的key
  fun getKey(key: String) {
    // The key goes out as the event payload under the event name GET_KEY.
    sendEventToRN(EventName.GET_KEY.name, key)
  }

}
