/*
 * Tests how PrintModule talks to the print app. It covers status and print calls rejected while
 * the app is not installed, printing and the final-result query once it is, a ZPL template with
 * variables, and the web page saved as PNG through PrintWebViewActivity. Every promise is one
 * proxy that records the called method's name and then its arguments in a shared list. An answer
 * therefore reads as [resolve, value] or [reject, code, message]. Each test calls
 * PrintConnectHost.deliver() before reading a service reply and clears the list between calls.
 */
package com.taldevik.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.talralia.printconnect.print.TemplatePrintWithContentService;
import com.taldevik.MainActivity;
import com.taldevik.PrintWebViewActivity;
import com.taldevik.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AppHost;
import standin.PrintConnectHost;
import standin.ShadowWebRenderer;

@RunWith(RobolectricTestRunner.class)
public class PrintModuleTest {
    /** How the promise was answered: the method's name, then its arguments. */
    private final List<Object> answer = new CopyOnWriteArrayList<>();
    /**
     * Promise is built as a dynamic proxy so resolve and reject in any form are recorded without a
     * class of their own; returning null fits because its methods return void.
     */
    private final Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(),
            new Class<?>[]{Promise.class}, (proxy, method, args) -> {
                answer.add(method.getName());
                answer.addAll(Arrays.asList(args));
                return null;
            });
    private ActivityController<MainActivity> app;
    private PrintModule module;

    @Before
    public void setUp() {
        app = AppHost.start();
        // Looked up by name from the catalyst instance and cast; every test then calls this one
        // instance.
        module = (PrintModule) AppHost.reactContext().getCatalystInstance().getNativeModule("PrintModule");
    }

    @Test
    public void printingNeedsThePrintApp() throws Exception {
        module.printerStatus(promise);
        assertEquals(Arrays.asList("reject", "error", "PrintConnect is not installed"), answer);
        answer.clear();
        // Printing without the app rejects with the same code and message as the status query.
        module.print("^XA^FDTaldevik^FS^XZ", PrintModule.TYPE_ZPL, 1, promise);
        assertEquals(Arrays.asList("reject", "error", "PrintConnect is not installed"), answer);
        answer.clear();
        PrintConnectHost.install();
        module.printerStatus(promise);
        PrintConnectHost.deliver();
        // Index 1 of the answer is the status map, following "resolve".
        JavaOnlyMap status = (JavaOnlyMap) answer.get(1);
        assertTrue(status.getBoolean("isReadyToPrint"));
        assertEquals("Stand-in printer", status.getString("friendlyName"));
    }

    @Test
    public void printSendsAtLeastOneCopyAsTheFinalResultTells() throws Exception {
        PrintConnectHost.install();
        // Asking for the final result before any print rejects with the print app's own message.
        module.queryPrintResult(true, promise);
        PrintConnectHost.deliver();
        assertEquals(Arrays.asList("reject", "error", "Nothing printed yet"), answer);
        answer.clear();
        // Zero copies are requested, yet the print resolves and the final result reports type 0
        // and copies 1, so the module raises the count to at least one.
        module.print("^XA^FDTaldevik^FS^XZ", PrintModule.TYPE_ZPL, 0, promise);
        PrintConnectHost.deliver();
        assertEquals(Arrays.asList("resolve", null), answer);
        answer.clear();
        module.queryPrintResult(true, promise);
        PrintConnectHost.deliver();
        assertEquals(Arrays.asList("resolve", JavaOnlyMap.of("type", 0, "copies", 1)), answer);
    }

    @Test
    public void printRejectsWithThePrintAppsMessage() throws Exception {
        PrintConnectHost.install();
        // Empty data is passed on to the print app, and the reject carries that app's message.
        module.print("", PrintModule.TYPE_ZPL, 1, promise);
        PrintConnectHost.deliver();
        assertEquals(Arrays.asList("reject", "error", "No data to print"), answer);
    }

    @Test
    public void printZplWithTemplatePassesStringsAndNumbers() throws Exception {
        PrintConnectHost.install();
        // The template goes in Base64 encoded; qty 5 arrives among the variables as "5.0", so
        // numbers from the map are read as doubles and then turned into strings.
        String template = Base64.encodeToString("^XA^FN1\"name\"^FS^FN2\"qty\"^FS^XZ".getBytes(), Base64.NO_WRAP);
        module.printZplWithTemplate(template, JavaOnlyMap.of("name", "Tal", "qty", 5), 2, promise);
        PrintConnectHost.deliver();
        assertEquals(Arrays.asList("resolve", null), answer);
        assertEquals(Map.of("name", "Tal", "qty", "5.0"), TemplatePrintWithContentService.lastPrint.get("variables"));
        // A boolean value is neither string nor number, so the call must throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> module.printZplWithTemplate(template, JavaOnlyMap.of("urgent", true), 1, promise));
    }

    @Test
    public void openPrintWebPageSavesThePageAsPng() {
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "label.png").getPath();
        // The page is started for a result with CODE_PRINT_WEB_VIEW_RESULT; the test builds
        // PrintWebViewActivity itself from that same intent.
        module.openPrintWebPage("Label", "https://example.com/label", path, promise);
        ShadowActivity.IntentForResult started = shadowOf(app.get()).getNextStartedActivityForResult();
        assertEquals(PrintModule.CODE_PRINT_WEB_VIEW_RESULT, started.requestCode);
        PrintWebViewActivity page = Robolectric.buildActivity(PrintWebViewActivity.class, started.intent).setup().get();
        View buttons = page.findViewById(R.id.btnView);
        // The test waits for the button row to become visible before clicking print.
        AppHost.waitFor(() -> buttons.getVisibility() == View.VISIBLE);
        page.findViewById(R.id.print).performClick();
        AppHost.waitFor(() -> !answer.isEmpty());
        // The promise resolves with the file path; the saved PNG must be as tall as the rendered
        // page, with a white bottom row, and the page must finish itself.
        assertEquals(Arrays.asList("resolve", path), answer);
        Bitmap png = BitmapFactory.decodeFile(path);
        assertEquals(ShadowWebRenderer.PAGE_HEIGHT, png.getHeight());
        assertEquals(Color.WHITE, png.getPixel(0, png.getHeight() - 1));
        assertTrue(page.isFinishing());
    }

    @Test
    public void backClosesThePrintPage() {
        Intent intent = new Intent(app.get(), PrintWebViewActivity.class).putExtra("url", "https://example.com/label");
        PrintWebViewActivity page = Robolectric.buildActivity(PrintWebViewActivity.class, intent).setup().get();
        // A single BACK key down, with no key up, is enough to finish the page.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
    }

    @Test
    public void openPrintWebPageRejectsWithNoActivity() {
        // With the activity destroyed there is no current activity, so the module rejects with
        // E_ACTIVITY_DOES_NOT_EXIST instead of starting the page.
        app.pause().stop().destroy();
        module.openPrintWebPage("Label", "https://example.com/label", "label.png", promise);
        assertEquals(Arrays.asList("reject", "E_ACTIVITY_DOES_NOT_EXIST", "Activity doesn't exist"), answer);
    }
}
