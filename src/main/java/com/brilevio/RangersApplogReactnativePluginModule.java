package com.brilevio;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the page tracking settings that JS sets; RangersAppLogEmitter and RangersAppLogNavStack
 * read them through the getters.
 */
@ReactModule(name = RangersApplogReactnativePluginModule.NAME)
public class RangersApplogReactnativePluginModule extends ReactContextBaseJavaModule {
  public static final String NAME = "RangersApplogReactnativePlugin";

  private boolean enableAutoTrack = true;
  private boolean enablePageView = true;
  private boolean enablePageLeave = true;
  private Set<String> ignorePageSet = new HashSet<>();

  public RangersApplogReactnativePluginModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public void setEnableAutoTrack(boolean enable) {
    enableAutoTrack = enable;
  }

  @ReactMethod
  public void setEnablePageView(boolean enable) {
    enablePageView = enable;
  }

  @ReactMethod
  public void setEnablePageLeave(boolean enable) {
    enablePageLeave = enable;
  }

  /**
   * JS module names of the pages that send no page events.
   */
  @ReactMethod
  public void setIgnorePages(ReadableArray pages) {
    Set<String> set = new HashSet<>();
    for (int i = 0; i < pages.size(); i++) {
      set.add(pages.getString(i));
    }
    ignorePageSet = set;
  }

  /**
   * Page params from JS, merged into the page with this root tag; they become the referrer data
   * of the next page.
   */
  @ReactMethod
  public void updateRNParams(int rootTag, ReadableMap params) {
    RangersAppLogNavStack.getInstance().updateRNParams(rootTag, params);
  }

  public boolean getEnableAutoTrack() {
    return enableAutoTrack;
  }

  public boolean getEnablePageView() {
    return enablePageView;
  }

  public boolean getEnablePageLeave() {
    return enablePageLeave;
  }

  public Set<String> getIgnorePageSet() {
    return ignorePageSet;
  }
}
