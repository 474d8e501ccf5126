/*
 * Shows or hides the soft keyboard for the activity that is currently in front, on request from
 * JavaScript. Each method fetches the input method service from that activity, so no keyboard
 * state is held between calls.
 */
package com.taldevik.module

import android.content.Context
import android.view.inputmethod.InputMethodManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class KeyBoardModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName() = "KeyBoardModule"

    @ReactMethod
    fun showSoftKeyboard() {
        // With no foreground activity, such as while the app is in the background, the call
        // quietly does nothing.
        val activity = currentActivity ?: return
        val inputMethodManager: InputMethodManager = activity
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Falls back to the root view when nothing has focus, so the call always has a view to
        // attach the keyboard to.
        inputMethodManager.showSoftInput(activity.currentFocus ?: activity.window.decorView, 0)
    }

    @ReactMethod
    fun hideSoftKeyboard() {
        val activity = currentActivity ?: return
        val manager: InputMethodManager = activity
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The root view's window token covers every view in the window, so this hides the keyboard
        // whichever field holds focus.
        manager.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
    }

}
