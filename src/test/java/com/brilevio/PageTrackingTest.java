/*
 * Checks that page show and hide events reach JavaScript only after the emitter connects. It
 * checks that a page opened later carries the earlier page's key, title and root tag as its
 * referrer. It also checks that no further events follow once auto tracking is turned off. One
 * test drives two MainActivity controllers in turn and waits on the recorded event lists between
 * steps.
 */
package com.brilevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.taldevik.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import standin.AppHost;
import standin.ShadowJsBridge;

@RunWith(RobolectricTestRunner.class)
public class PageTrackingTest {
    /**
     * SHOW and HIDE must equal the event names the emitter sends, or the waits and counts below
     * never see an event.
     */
    private static final String SHOW = "RangersAppLogEmitter_onPageShow";
    private static final String HIDE = "RangersAppLogEmitter_onPageHide";

    /**
     * Reads the show events afresh on each call, so the lambdas given to waitFor see events as
     * they arrive.
     */
    private static List<Object> shows() {
        return ShadowJsBridge.events(SHOW);
    }

    @Test
    public void pagesAreTrackedWithReferrerOnceJsConnects() {
        ActivityController<MainActivity> home = AppHost.start();
        RangersAppLogEmitter emitter = AppHost.reactContext().getNativeModule(RangersAppLogEmitter.class);
        RangersApplogReactnativePluginModule plugin =
                AppHost.reactContext().getNativeModule(RangersApplogReactnativePluginModule.class);
        // Ten frames pass before connect and the list stays empty, so the first show only appears
        // after the emitter connects.
        AppHost.frames(10);
        assertTrue(shows().isEmpty());

        emitter.connect();
        AppHost.waitFor(() -> shows().size() == 1);
        ReadableMap first = (ReadableMap) shows().get(0);
        assertEquals("TaldeVik", first.getString("moduleName"));
        // The first page's root tag is kept because updateRNParams is keyed by it, and the next
        // page must report it as refer_react_tag.
        int rootTag = first.getInt("rootTag");
        assertTrue(rootTag > 0);

        // Names the home page before leaving it; pausing home and launching detail must then give
        // one hide and a show whose refer_* fields copy these values.
        plugin.updateRNParams(rootTag, JavaOnlyMap.of("page_key", "Home", "page_title", "首页"));
        home.pause();
        ActivityController<MainActivity> detail = AppHost.launch();
        AppHost.waitFor(() -> shows().size() == 1 && ShadowJsBridge.events(HIDE).size() == 1);
        ReadableMap second = (ReadableMap) shows().get(0);
        assertEquals("Home", second.getString("refer_page_key"));
        assertEquals("首页", second.getString("refer_page_title"));
        assertEquals(rootTag, second.getInt("refer_react_tag"));

        // With auto tracking off, going back from detail to home must add nothing: both counts
        // stay at one after ten frames.
        plugin.setEnableAutoTrack(false);
        detail.pause();
        home.resume();
        AppHost.frames(10);
        assertEquals(1, shows().size());
        assertEquals(1, ShadowJsBridge.events(HIDE).size());
    }
}
