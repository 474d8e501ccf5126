/*
 * Drives MainActivity under Robolectric to check its start-up and how it handles hardware keys.
 * The first test checks that React starts with each expected native module and that the camera
 * permission is requested. The second checks that keys from a scanner device are gathered into one
 * code sent to JavaScript. It also checks that on-screen keyboard keys, DEL, and keys pressed
 * while the WebView page has focus are not consumed. The third checks that a code finished before
 * the React context exists gives a toast and no CodeScanned event.
 */
package com.taldevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.KeyEvent;

import com.facebook.react.bridge.ReadableMap;
import com.taldevik.module.CommonModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import standin.AppHost;
import standin.ShadowJsBridge;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Device id given to every synthetic key in press; the tests treat id -1 as the on-screen
     * keyboard, so this value marks scanner input.
     */
    private static final int SCANNER = 5;

    /**
     * Sends a full press, down then up, with the same meta state and device; only the down event's
     * result is returned, since the tests assert on whether that one was consumed.
     */
    private static boolean press(MainActivity activity, int keyCode, int metaState) {
        boolean down = activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, metaState, SCANNER, 0));
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, metaState, SCANNER, 0));
        return down;
    }

    @Test
    public void startsReactWithEveryModuleAndAsksForTheCamera() {
        MainActivity activity = AppHost.start().get();
        for (String name : Arrays.asList("AppState", "SplashScreen", "KeyBoardModule", "MainRNModule", "PrintModule",
                "OrientationModule", "CommonModule", "RCTBluetoothSerial", "RangersAppLogEmitter",
                "RangersApplogReactnativePlugin", "VersionUpdate", "Toast", "RCTMyCameraModule")) {
            assertNotNull(name, AppHost.module(name));
        }
        assertNotNull(AppHost.reactContext().getNativeModule(com.syvotec.VersionUpdateModule.class));
        // The camera must be the first permission in the activity's most recent permission
        // request.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void scannerKeysBecomeOneCode() {
        MainActivity activity = AppHost.start().get();
        assertTrue(press(activity, KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON));
        press(activity, KeyEvent.KEYCODE_1, 0);
        press(activity, KeyEvent.KEYCODE_ENTER, 0);
        // Three presses of down and up give six CodeScan events, one per key event including
        // ENTER; ENTER closes the code, and with shift on, A must come out upper case, giving
        // "A1".
        assertEquals(6, ShadowJsBridge.events("CodeScan").size());
        assertEquals("A1", ((ReadableMap) ShadowJsBridge.events("CodeScanned").get(0)).getString("code"));
        // The on-screen keyboard (device -1) and DEL are not scanner input.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 0, 0, -1, 0)));
        assertFalse(press(activity, KeyEvent.KEYCODE_DEL, 0));

        CommonModule common = AppHost.module("CommonModule");
        // Once the focused page is named WebView, a scanner key is not consumed and adds no
        // CodeScan event, so the count stays at six.
        common.setFocusPageName("WebView");
        assertFalse(press(activity, KeyEvent.KEYCODE_B, 0));
        assertEquals(6, ShadowJsBridge.events("CodeScan").size());
    }

    @Test
    public void codeBeforeReactIsUpGivesToast() {
        MainActivity activity = AppHost.start().get();
        // A new React instance whose context is not built yet.
        ((MainApplication) activity.getApplication()).getReactNativeHost().clear();
        press(activity, KeyEvent.KEYCODE_7, 0);
        press(activity, KeyEvent.KEYCODE_ENTER, 0);
        // Runs 16 ms of main-looper time so a toast posted for the scan is shown before the latest
        // toast text is read.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        assertEquals("项目初始化未完成，请等待完成后重试", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowJsBridge.events("CodeScanned").isEmpty());
    }
}
