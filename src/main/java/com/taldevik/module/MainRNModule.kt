/*
 * Lets JavaScript write key/value pairs into the default MMKV store and ask whether the app is a
 * debug build. Values reach native code as one JSON object string, and each top-level entry
 * becomes its own MMKV key.
 */
package com.taldevik.module

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.taldevik.support.AppUtils
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.tencent.mmkv.MMKV
import org.json.JSONObject

class MainRNModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  private var TAG: String = "MainRNModule"
  
  var context: Context? = null

  init {
    this.context = reactContext
  }

  override fun getName() = "MainRNModule"

  @ReactMethod
  fun setKeysFromRN(value: String?) {
    // A null or empty string is dropped before JSON parsing.
    if (TextUtils.isEmpty(value)) return

    try {
      val resultJson = JSONObject(value!!)
      // Entries are written one at a time, so a failure partway through leaves the keys already
      // encoded in the store.
      for (key in resultJson.keys()) {
        // getString turns number and boolean values into their string form, so every stored value
        // is a string.
        val strValue: String = resultJson.getString(key)
        MMKV.defaultMMKV()?.encode(key, strValue)
      }
    } catch (error: Exception) {
      Log.e(TAG, "translation file is not json")
    }
  }

  /// 判断事Debug版本
  @ReactMethod
  fun isDebug(callback: Callback) {
    val context = this.context
    // If context were null, the callback would never be invoked, and JavaScript would get no
    // reply.
    if (context != null) {
      callback.invoke(AppUtils.isDebug(context))
    }
  }
}
