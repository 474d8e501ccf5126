package com.function.chunks.hardwarescan;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * Collects the characters of a hardware scanner's key presses into one code; Enter hands the code
 * to the listener and collection starts over.
 */
public class HWScanManager {
    private static final StringBuilder mCode = new StringBuilder();
    private static HWScanResultListener mListener;

    public static void init(Activity activity, HWScanResultListener listener) {
        mListener = listener;
        mCode.setLength(0);
    }

    /**
     * Only key-down events count; keys without a character, such as Shift, add nothing.
     */
    public static void analysisKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            String code = mCode.toString();
            mCode.setLength(0);
            if (mListener != null) {
                mListener.result(code);
            }
            return;
        }
        int unicodeChar = event.getUnicodeChar(event.getMetaState());
        if (unicodeChar != 0) {
            mCode.append((char) unicodeChar);
        }
    }

    public static void destroy() {
        mListener = null;
        mCode.setLength(0);
    }
}
