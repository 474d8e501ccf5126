/*
 * Registers the Toast module with React Native as a package of its own.
 */
package com.taldevik.module.uilib

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import java.util.Collections

class ToastPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        val ret = mutableListOf<NativeModule>()
        ret.add(ToastModule(reactContext))
        return ret
    }

    /**
     * No view managers, so the package adds no native UI.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>> {
        return Collections.emptyList()
    }

}
