/*
 * Robolectric tests that create the scanner camera view through its React Native view manager,
 * feed it NV21 preview frames holding a code drawn by zxing, and check which
 * CameraBarCodeReadAndroid events reach JS. They also drive RCTMyCameraModule through a gallery
 * pick, check its promise answers, and check BitmapUtil's down-sampling.
 */
package cn.talralia.scan.rn;

import static com.google.zxing.BarcodeFormat.CODE_128;
import static com.google.zxing.BarcodeFormat.QR_CODE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View.MeasureSpec;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.talralia.commodule.util.BitmapUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.talralia.scan.code.BarcodeFormat;
import cn.talralia.scan.code.BarcodeReader;
import cn.talralia.scan.code.CodeResult;
import cn.talralia.scan.util.ScreenUtil;
import standin.AppHost;
import standin.ShadowJsBridge;

@RunWith(RobolectricTestRunner.class)
public class CameraScanTest {
    /**
     * Event name under which a decoded code is sent to JS; read counts only events with this name.
     */
    private static final String READ = "CameraBarCodeReadAndroid";
    private Activity activity;
    private RCTCameraViewManager manager;

    @Before
    public void start() {
        // The reader (its formats are only ever added to) and the landscape flag are static.
        ReflectionHelpers.setStaticField(BarcodeReader.class, "instance", null);
        // The landscape flag is static and is set through the supportLandScapeScan prop, so it is
        // cleared here; otherwise a later test would centre its crop.
        ScreenUtil.supportLandscapeScan = false;
        // Without a back-facing camera openCamera returns false and no preview starts.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90; // as on phones: frames are a quarter turn from the portrait screen
        ShadowCamera.addCameraInfo(0, back);
        activity = AppHost.start().get();
        UIManagerModule ui = AppHost.reactContext().getNativeModule(UIManagerModule.class);
        manager = (RCTCameraViewManager) ui.getViewManagerRegistry_DO_NOT_USE().get("RCTCameraAndroid");
    }

    private static ReactStylesDiffMap props(Object... props) {
        return new ReactStylesDiffMap(JavaOnlyMap.of(props));
    }

    private static BitMatrix code(com.google.zxing.BarcodeFormat format, String text, int width, int height) throws Exception {
        return new MultiFormatWriter().encode(text, format, width, height);
    }

    /** A camera view made by RN with these props and resumed by JS, 240x320 px, its 640x480 preview on. */
    private RCTCameraView view(Object... props) {
        RCTCameraView view = (RCTCameraView) manager.createView(1,
                new ThemedReactContext((ReactApplicationContext) AppHost.reactContext(), activity), props(props), null, null);
        manager.updateProperties(view, props("onResumeCamera", 1.0));
        // The exact 240x320 size matters because onPreviewFrame maps the box with getWidth and
        // getHeight. With display rotation 0 the orientation is 90, so the default 144 px box at
        // (48, 88) becomes the frame square at (176, 96) with side 288.
        view.measure(MeasureSpec.makeMeasureSpec(240, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY));
        view.layout(0, 0, 240, 320);
        ((ShadowSurfaceView) Shadow.extract(view.getChildAt(0))).getFakeSurfaceHolder()
                .emitSurfaceChanged(PixelFormat.RGBA_8888, 240, 320);
        // The preview starts only after the surface reports its size, so the surfaceChanged
        // emitted above is what sets the preview callback that read relies on.
        return view;
    }

    private static Camera camera(RCTCameraView view) {
        // Read from the CameraSurface child; the field is null once the camera is closed.
        return ReflectionHelpers.getField(view.getChildAt(0), "mCamera");
    }

    /** Gives the camera a 640x480 NV21 frame with the code at (x0, y0); the code sent to JS, or null. */
    private String read(RCTCameraView view, BitMatrix code, int x0, int y0) {
        // NV21 layout: a 640x480 Y plane followed by interleaved chroma at half resolution, 1.5
        // bytes per pixel.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        // Chroma 128 is neutral, and luma 235 and 16 are video-range white and black, which gives
        // the decoder full contrast.
        Arrays.fill(frame, 0, 640 * 480, (byte) 235);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Rows are 640 bytes apart, so the code has to fit inside the frame from (x0,
                    // y0); otherwise writes land on the wrong row or beyond the Y plane.
                    frame[(y0 + y) * 640 + x0 + x] = 16;
                }
            }
        }
        // Events already sent are counted first, so an event from an earlier read is not taken for
        // this one.
        int sent = ShadowJsBridge.events(READ).size();
        // The shadow camera calls the view's onPreviewFrame, which maps the box into this frame.
        shadowOf(camera(view)).invokePreviewCallback(frame);
        // The frame gate reopens when the decode on the background thread has ended.
        AppHost.waitFor(() -> !(Boolean) ReflectionHelpers.getField(view, "isStop"));
        AppHost.frames(1);
        List<Object> events = ShadowJsBridge.events(READ);
        // Only the first new event is returned; null means the frame produced no read.
        return events.size() > sent ? ((ReadableMap) events.get(sent)).getString("code") : null;
    }

    @Test
    public void cameraFrameWithQrSendsItsTextToJs() throws Exception {
        RCTCameraView view = view();
        Camera camera = camera(view);
        // The 200 px code at (220, 140) lies inside the default box's frame square from (176, 96)
        // to (464, 384).
        assertEquals("hello", read(view, code(QR_CODE, "hello", 200, 200), 220, 140));
        // The camera was fetched beforehand because closing clears the field.
        manager.updateProperties(view, props("onStopCamera", 1.0));
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void onlyTheScanBoxIsReadAndLandscapeCentresItVertically() throws Exception {
        // The view's top right 100 px square is the frame's top left 200 px square.
        RCTCameraView view = view("boxSize", 100.0, "boxLeft", 140.0, "boxTop", 0.0);
        BitMatrix qr = code(QR_CODE, "box", 200, 200);
        assertEquals("box", read(view, qr, 0, 0));
        // Here the code lies wholly outside the 200 px square at the frame's top left, so nothing
        // is sent.
        assertNull(read(view, qr, 400, 140));
        manager.updateProperties(view, props("supportLandScapeScan", true));
        // Centring moves the crop's top to (480 - 200) / 2 = 140, so the code now has to sit at y
        // 140.
        assertEquals("box", read(view, qr, 0, 140));
    }

    @Test
    public void onlyTheAskedBarcodeTypesAreRead() throws Exception {
        RCTCameraView view = view("barCodeTypes", JavaOnlyArray.of("CODE_128"));
        // The QR code lies inside the box but is not one of the requested types.
        assertNull(read(view, code(QR_CODE, "qr", 200, 200), 220, 140));
        // The 260x80 code at (190, 200) fits inside the frame square from (176, 96) to (464, 384).
        assertEquals("ABC-128", read(view, code(CODE_128, "ABC-128", 260, 80), 190, 200));
    }

    @Test
    public void textGoesWithoutNulsAndOnlyEmptyResultsZoom() throws Exception {
        RCTCameraView view = view();
        // NUL characters in the decoded text are dropped before the event is sent.
        assertEquals("AB", read(view, code(QR_CODE, "A\0B\0", 200, 200), 220, 140));

        Camera camera = camera(view);
        Camera.Parameters parameters = camera.getParameters();
        // Zoom steps 0 to 3 with ratios 100, 150, 200 and 300 make zoomBy traceable.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "3");
        parameters.set("zoom-ratios", "100,150,200,300");
        camera.setParameters(parameters);
        // The zxing stand-in never suggests a zoom, so the reader's results are given directly.
        view.onReadCodeResult(new CodeResult("C", 2, BarcodeFormat.QR_CODE));
        // A result with text does not zoom, so the step stays at 0.
        assertEquals(0, camera.getParameters().getZoom());
        view.onReadCodeResult(new CodeResult(null, 2, BarcodeFormat.UNKNOW));
        // An empty result zooms by 2: the target is 100 * 2 = 200, and step 2 is the first whose
        // ratio is not below 200.
        assertEquals(2, camera.getParameters().getZoom());
        manager.updateProperties(view, props("autoZoom", false));
        view.onReadCodeResult(new CodeResult(null, 2, BarcodeFormat.UNKNOW));
        // With autoZoom off no zoom happens; another factor of 2 from ratio 200 would have reached
        // step 3.
        assertEquals(2, camera.getParameters().getZoom());
    }

    /**
     * Resolve adds its value and reject adds its error code, so one list keeps every answer in
     * order.
     */
    private static PromiseImpl promise(List<Object> answers) {
        return new PromiseImpl(args -> answers.add(args[0]), null) {
            @Override
            public void reject(String code, String message, Throwable e, WritableMap userInfo) {
                answers.add(code);
            }
        };
    }

    /** JS picks; the gallery answers with this result and a PNG with the code (none for null). */
    private void pick(List<Object> answers, int result, BitMatrix code) throws Exception {
        // Storage permission is granted before each pick, and the next started activity is then
        // expected to be the gallery.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((RCTCameraModule) AppHost.module("RCTMyCameraModule")).pickImgAndRecognizeCode(promise(answers));
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // A 200 px code drawn at offset 20 leaves a 20 px white margin on every side of the 240 px
        // image.
        Bitmap image = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        for (int y = 0; code != null && y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    image.setPixel(x + 20, y + 20, Color.BLACK);
                }
            }
        }
        File file = File.createTempFile("pick", ".png", activity.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery's answer arrives with the PNG's file URI, even when the pick was cancelled.
        shadowOf(activity).receiveResult(gallery, result, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void pickedImageCodeResolvesAndFlashIsAnswered() throws Exception {
        List<Object> answers = new ArrayList<>();
        RCTCameraModule module = AppHost.module("RCTMyCameraModule");
        // This first call comes before the flash feature is declared and answers false; the second
        // call answers true.
        module.hasFlash(null, promise(answers));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        module.hasFlash(null, promise(answers));
        pick(answers, Activity.RESULT_OK, code(QR_CODE, "picked", 200, 200));
        assertEquals(List.of(false, true, "picked"), answers);
    }

    @Test
    public void largeImagesAreSampledDown() throws Exception {
        // A square image above the limits is read at half size, as a wide or a tall one is.
        File file = File.createTempFile("square", ".png", activity.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A width of 500 means the 1000 px side was halved once, even though 500 is still above
        // the 480 limit.
        assertEquals(500, BitmapUtil.compress(activity, Uri.fromFile(file), 480, 640, Bitmap.Config.RGB_565).getWidth());
        Bitmap sampled = BitmapUtil.compressBitmapBySamplingRate(Bitmap.createBitmap(960, 1280, Bitmap.Config.ARGB_8888), 480, 640);
        assertEquals(List.of(480, 640), List.of(sampled.getWidth(), sampled.getHeight()));
    }

    @Test
    public void pickRejectsOnCancelAndOnImageWithoutCode() throws Exception {
        List<Object> answers = new ArrayList<>();
        pick(answers, Activity.RESULT_CANCELED, null);
        pick(answers, Activity.RESULT_OK, null);
        assertEquals(List.of("E_PICKER_CANCELLED", "E_PICKER_NO_DATA"), answers);
    }
}
