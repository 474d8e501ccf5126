/*
 * Sends page show and hide notifications from native code to JavaScript as device events. The two
 * public senders add the root view's tag and JS module name to the caller's map, then either emit
 * it at once or, until JavaScript has called connect, queue it. connect replays the queue in
 * arrival order and switches to direct sending. Every emission passes checkEvent, which reads the
 * plugin module's auto-track, page-view and page-leave flags. Map values are converted to int,
 * boolean or string entries before emitting.
 */
package com.brilevio;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@ReactModule(name = RangersAppLogEmitter.NAME)
public class RangersAppLogEmitter extends ReactContextBaseJavaModule {
  public static final String NAME = "RangersAppLogEmitter";

  private static final String pageShowEvent = "RangersAppLogEmitter_onPageShow";
  private static final String pageHideEvent = "RangersAppLogEmitter_onPageHide";

  /**
   * Set by connect and not reset by any code here.
   */
  private boolean hasConnect = false;
  /**
   * Each entry is a two-element array: the event name, then the params map.
   */
  private List<Object[]> delayEvents = new LinkedList<>();
  public RangersAppLogEmitter(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public void connect(){
      // js 和 native层 真正通信
      // 仅仅需要做到 this.hasConnect  为 true 即可
      if (!this.hasConnect){
          // 发送之前的数据
          for (Object[] event : this.delayEvents) {
              // The filter in sendEvent runs now, so queued events are judged by the flags as they
              // stand at connect time, not when they were queued.
              sendEvent((String) event[0], (Map) event[1]);
          }

          // Cleared after replay so the queued maps are released; the hasConnect guard already
          // stops a second replay.
          this.delayEvents.clear();
      }

      this.hasConnect = true;
  }

  private void sendEvent(String eventName, Map params) {
      // A filtered event is dropped outright, not re-queued.
      if (!checkEvent(eventName)) {
          return;
      }

    WritableMap writableMap = Arguments.createMap();

    for (Object o : params.entrySet()) {
      Map.Entry<String, Object> entry = (Map.Entry) o;
      if (entry.getValue() instanceof Number) {
        // Any Number is unboxed as an int, e.g. a rootTag of 11 is written as 11.
        writableMap.putInt(entry.getKey(), (int) entry.getValue());
      } else if (entry.getValue() instanceof Boolean) {
        writableMap.putBoolean(entry.getKey(), (boolean) entry.getValue());
      } else {
        // Everything else, such as a CharSequence page title, is written via toString.
        writableMap.putString(entry.getKey(), entry.getValue().toString());
      }
    }

    this
      .getReactApplicationContext()
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(eventName, writableMap);
  }

  /**
   *  判断是否需要发送事件
   *  返回 true  -> 发送
   *  返回 false -> 不发送
   */
  private boolean checkEvent(String eventName) {
      // 获取运行实例
      ReactApplicationContext reactContext = this.getReactApplicationContext();
      // 1. 判断是否禁用了 启动收集
      RangersApplogReactnativePluginModule module = reactContext.getNativeModule(RangersApplogReactnativePluginModule.class);
      // The flags cannot be read without the plugin module, so the event is let through.
      if (module == null) {
          // 无法判断，则发送
          return true;
      }

      /**
       *  1. 判断是否开启了 启动收集
       *     未开启，不发送
       *     开启了，进行其他判断
       */
      if (!module.getEnableAutoTrack()) {
          return false;
      }

      /**
       *  2. 页面浏览 和 页面访问结束时长 都禁用时，不发送 pageShow 事件
       */
      if (pageShowEvent.equals(eventName)
        && !module.getEnablePageView()
        && !module.getEnablePageLeave()) {
        // pageShow still goes out if either flag is on, e.g. page view off but page leave on sends
        // it.
        return false;
      }

      /**
       *  3. 未启用页面访问结束时长时，不发送 pageHide 事件
       */
      if (pageHideEvent.equals(eventName)
        && !module.getEnablePageLeave()) {
        return false;
      }

      return true;
  }

  /**
   * 发送 pageShow 事件
   * @param rootView 当前页面的 ReactRootView
   */
  public void sendPageShowEvent(ReactRootView rootView, HashMap extra){
      if (extra == null) {
          extra = new HashMap();
      }

      // The passed map is changed in place, so a caller's map gains these two keys.
      extra.put("rootTag", rootView.getRootViewTag());
      extra.put("moduleName", rootView.getJSModuleName());

      if (this.hasConnect) {
          this.sendEvent(pageShowEvent, extra);
      }else {
          // 延迟发送
          delayEvents.add(new Object[] {pageShowEvent, extra});
      }
  }

    /**
     * 发送 pageHide 事件
     * @param rootView 当前页面的 ReactRootView
     */
  public void sendPageHideEvent(ReactRootView rootView, HashMap extra){
      if (extra == null) {
          extra = new HashMap();
      }

      extra.put("rootTag", rootView.getRootViewTag());
      extra.put("moduleName", rootView.getJSModuleName());

      if (this.hasConnect) {
          this.sendEvent(pageHideEvent, extra);
      } else {
          // Queued like pageShow; the flags are checked only when it is finally sent.
          this.delayEvents.add(new Object[] {pageHideEvent, extra});
      }
  }

}
