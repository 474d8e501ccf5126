/*
 * Exercises the app's native modules one at a time through the React context that AppHost starts.
 * The tests cover Bluetooth serial on CommonModule, soft keyboard control, keys stored into MMKV,
 * and the debug flag. They also cover orientation requests gated by the auto-rotate setting, plain
 * and styled toasts, the key event sent to JavaScript, and the update module's arithmetic and APK
 * install intent. Each test starts the app first, because every module is taken from its context.
 * Results are read back from Robolectric shadows, MMKV or the recorded JavaScript events.
 */
package com.taldevik.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.bridge.PromiseImpl;
import com.syvotec.VersionUpdateModule;
import com.taldevik.R;
import com.taldevik.Utils;
import com.taldevik.module.uilib.ToastModule;
import com.taldevik.support.EventEmitter;
import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AppHost;
import standin.ShadowJsBridge;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {

    @Test
    public void bluetoothSerialConnectsWritesAndReads() throws Exception {
        Activity activity = AppHost.start().get();
        CommonModule common = AppHost.module("CommonModule");
        // connect must come before write, since write goes to the socket it opens; the five bytes
        // read back from the shadow socket's output sink must decode as "PRINT" in UTF-8.
        common.connect();
        common.write("PRINT");
        byte[] sent = new byte[5];
        shadowOf(common.socket).getOutputStreamSink().read(sent);
        assertEquals("PRINT", new String(sent, StandardCharsets.UTF_8));

        // run returns to the bridge at once; reading goes on until the remote ends the link.
        Thread bridge = new Thread(common::run);
        // Daemon, so a run that never returns cannot keep the JVM alive; join waits up to five
        // seconds, and the thread must be gone by then.
        bridge.setDaemon(true);
        bridge.start();
        bridge.join(5_000);
        assertFalse(bridge.isAlive());
        // Bytes fed to the socket's input are expected to be logged under the tag 1--- as data:
        // followed by the raw text, CR LF included.
        shadowOf(common.socket).getInputStreamFeeder().write("OK\r\n".getBytes(StandardCharsets.ISO_8859_1));
        AppHost.waitFor(() -> ShadowLog.getLogsForTag("1---").stream().anyMatch(l -> l.msg.equals("data:OK\r\n")));
        // Closing the input ends the remote side; the wait then passes only when no live thread
        // has a frame from CommonModule or its nested classes, since startsWith also matches names
        // like CommonModule$1.
        shadowOf(common.socket).getInputStreamFeeder().close();
        AppHost.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> Arrays.stream(thread.getStackTrace())
                        .anyMatch(frame -> frame.getClassName().startsWith(CommonModule.class.getName()))));

        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The URI is passed as a string; the content resolver shadow must record that exact URI as
        // its first deletion.
        common.deletePicFromGallery(picture.toString());
        assertEquals(picture, shadowOf(activity.getContentResolver()).getDeletedUris().get(0));
    }

    @Test
    public void keyboardShowsAndHides() {
        Activity activity = AppHost.start().get();
        KeyBoardModule keyboard = AppHost.module("KeyBoardModule");
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftKeyboard();
        assertTrue(shadowOf(manager).isSoftInputVisible());
        keyboard.hideSoftKeyboard();
        assertFalse(shadowOf(manager).isSoftInputVisible());
    }

    @Test
    public void keysFromRnAreStoredAndDebugIsAnswered() {
        AppHost.start();
        MainRNModule main = AppHost.module("MainRNModule");
        // A JSON object's values are stored as strings under their keys, so the number 2 comes
        // back as "2"; the following call with text that is not JSON must not throw or change
        // those values.
        main.setKeysFromRN("{\"token\":\"abc\",\"count\":2}");
        main.setKeysFromRN("not json");
        assertEquals("abc", MMKV.defaultMMKV().decodeString("token"));
        assertEquals("2", MMKV.defaultMMKV().decodeString("count"));

        List<Object> answers = new ArrayList<>();
        // isDebug answers through a callback: false at first, then true once FLAG_DEBUGGABLE is
        // set on the context's application info, so the flag is read at each call.
        main.isDebug(args -> answers.add(args[0]));
        AppHost.reactContext().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        main.isDebug(args -> answers.add(args[0]));
        assertEquals(List.of(false, true), answers);
    }

    @Test
    public void orientationFollowsRequestsOnlyWhileAutoRotateIsOn() {
        Activity activity = AppHost.start().get();
        OrientationModule orientation = AppHost.module("OrientationModule");
        // With auto-rotate on (1), lockToLandscape sets landscape and unlockAllOrientation(false)
        // sets SENSOR.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        orientation.lockToLandscape(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        orientation.unlockAllOrientation(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

        // With auto-rotate off (0), lockToLandscape leaves SENSOR in place, while
        // unlockAllOrientation(true) still forces portrait, and Utils.isScanPage is true
        // afterwards.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        orientation.lockToLandscape(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        orientation.unlockAllOrientation(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(Utils.isScanPage);
    }

    @Test
    public void toastsShowTextAndTypeGlyph() {
        Context context = AppHost.start().get();
        ToastModule toast = AppHost.module("Toast");
        toast.show("saved", Toast.LENGTH_SHORT);
        // The text is waited for rather than read at once after show returns.
        AppHost.waitFor(() -> "saved".equals(ShadowToast.getTextOfLatestToast()));

        // The custom toast takes a type name: the icon view must show the string resource of that
        // name, SUCCESS, in a typeface other than the default, and the message view must show the
        // given text.
        toast.showCustomToast("SUCCESS", "printed", Toast.LENGTH_LONG);
        AppHost.waitFor(() -> ShadowToast.getLatestToast().getView() != null);
        TextView icon = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_icon);
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message);
        assertEquals(context.getString(R.string.SUCCESS), icon.getText().toString());
        assertTrue(icon.getTypeface() != Typeface.DEFAULT);
        assertEquals("printed", message.getText().toString());
    }

    @Test
    public void eventEmitterSendsKeyToRn() {
        AppHost.start();
        // One GET_KEY event is expected, whose payload is the key itself.
        EventEmitter.INSTANCE.getKey("lang");
        assertEquals(List.of("lang"), ShadowJsBridge.events("GET_KEY"));
    }

    @Test
    public void versionUpdateInstallsApkThroughProvider() throws Exception {
        Activity activity = AppHost.start().get();
        VersionUpdateModule update = AppHost.reactContext().getNativeModule(VersionUpdateModule.class);
        List<Object> product = new ArrayList<>();
        // multiply resolves with the product as a double, so 3 times 4 gives 12.0; no reject
        // callback is given to PromiseImpl.
        update.multiply(3, 4, new PromiseImpl(args -> product.add(args[0]), null));
        assertEquals(List.of(12.0), product);

        // An empty file named update.apk is created under the app's external files directory
        // before installApk is called with its path.
        File apk = new File(activity.getExternalFilesDir(null), "update.apk");
        assertTrue(apk.createNewFile());
        update.installApk(apk.getPath());
        // installApk must start a VIEW activity for the APK MIME type, with a content URI under
        // the app's file provider authority and the read-permission flag, so the receiving app can
        // open that URI.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("com.taldevik.upgrade.fileProvider", intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
