package com.taldevik.support

import android.content.Context
import android.content.pm.ApplicationInfo

object AppUtils {
  /**
   * Whether the app is a debuggable build.
   */
  @JvmStatic
  fun isDebug(context: Context): Boolean {
    return (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
  }
}
