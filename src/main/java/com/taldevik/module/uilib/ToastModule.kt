/*
 * Shows Android toasts from JavaScript, either plain text or a custom layout with an icon glyph
 * and a message. The custom toast looks up its icon character through a string resource. It then
 * shows the character in an IconfontView and posts only the final show call to the UI thread.
 */
package com.taldevik.module.uilib

import android.view.Gravity
import android.view.LayoutInflater
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import com.taldevik.R
import com.taldevik.view.IconfontView
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

class ToastModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * JavaScript reaches this module under the name "Toast".
     */
    override fun getName() = "Toast"

    @ReactMethod
    fun show(text: String?, duration: Int) {
        UiThreadUtil.runOnUiThread {
            Toast.makeText(reactApplicationContext, text, duration).show()
        }
    }

    @ReactMethod
    fun showCustomToast(toastType: String, text: String?, duration: Int) {
        // The layout is inflated with no parent, so it becomes the toast's own root view.
        val layout = LayoutInflater.from(reactApplicationContext).inflate(R.layout.custom_toast, null)

        val toastIcon = layout.findViewById<IconfontView>(R.id.toast_icon)
        // toastType is used as the name of a string resource. getIdentifier returns 0 when no such
        // resource exists, and getString(0) then throws.
        val resId = reactApplicationContext.resources.getIdentifier(toastType, "string", reactApplicationContext.packageName)
        val unicode = reactApplicationContext.getString(resId)
        toastIcon.setIconText(unicode)

        val toastMessage = layout.findViewById<AppCompatTextView>(R.id.toast_message)
        toastMessage.text = text

        val toast = Toast(reactApplicationContext)
        toast.view = layout
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.duration = duration
        // The view is built on the calling thread, but only the UI thread may show the toast.
        UiThreadUtil.runOnUiThread(Runnable { toast.show() })
    }

}
