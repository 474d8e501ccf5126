/*
 * Follows activity navigation to emit page show and hide events with referrer data. onPaused
 * records the paused activity; onResumed skips a repeat of that same activity, otherwise hides the
 * paused page and then shows the new one, each unless the plugin module's ignore set holds the
 * page's JS module name. triggerPageShow treats an activity already in pageInfoMap as a return,
 * popping the stack back to it, and anything else as new, pushing it with its page info. React
 * pages wait for their React context and root view tag before being recorded or reported to the
 * emitter. updateRNParams merges JS-supplied values into a page's info, which later feeds referrer
 * fields. All of this state lives in one lazily created instance.
 */
package com.brilevio;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.ContentFrameLayout;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;

public class RangersAppLogNavStack {
  private static final String TAG = "RangersAppLogNavStack";
  private static RangersAppLogNavStack instance;

  public static RangersAppLogNavStack getInstance() {
    if (instance == null) {
      instance = new RangersAppLogNavStack();
    }

    return instance;
  }

  /**
   * 记录所有栈内的页面，存储弱引用即可，不要让改类影响到页面内存回收
   */
  private LinkedList<WeakReference<Activity>> stack;


  /**
   *  pageInfoMap 记录页面的包信息
   *
   *  当前缓存字段
   *  1: rootTag
   *  2: page_key
   *  3: page_title
   *  4: page_path (virtual path param)
   */
  private WeakHashMap<Activity, Map> pageInfoMap;


  /**
   * 存储最近一个退出的 页面
   */
  private WeakReference<Activity> lastPageRef;
  /**
   * 存储最近一个退出的 页面信息
   */
  private Map<String,Object> lastPageInfo;

  private RangersAppLogNavStack() {
    stack = new LinkedList<>();
    pageInfoMap = new WeakHashMap<>();
  }

  private boolean isRN(Activity activity) {
    if (activity == null) {
      return false;
    } else {
      return activity instanceof ReactActivity;
    }
  }

  private ReactRootView getReactRootView(Activity activity) {
    View view = activity.findViewById(android.R.id.content);
    if (view instanceof ReactRootView) {
      return (ReactRootView) view;
    } else if (view instanceof ContentFrameLayout) {
      ContentFrameLayout contentFrameLayout = (ContentFrameLayout) view;
      // The window's topmost view is tried first, then the content frame's first child.
      View rootView = contentFrameLayout.getRootView();
      if (rootView instanceof ReactRootView) {
        return (ReactRootView) rootView;
      }

      View child = contentFrameLayout.getChildAt(0);
      if (child != null && child instanceof ReactRootView) {
        return (ReactRootView) child;
      }
    }

    Log.w(TAG, "failed to find ReactRootView !");
    return null;
  }

  /**
   * ReactContext 已就绪则立即执行，否则在其初始化后执行
   */
  private void runWithReactContext(ReactInstanceManager manager, ReactInstanceManager.ReactInstanceEventListener runnable) {
    ReactContext reactContext = manager.getCurrentReactContext();
    if (reactContext != null) {
      runnable.onReactContextInitialized(reactContext);
    } else {
      // 向其注册监听回调，只执行一次
      manager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
        @Override
        public void onReactContextInitialized(ReactContext context) {
          // The listener removes itself before running, so the work runs once even if more
          // contexts are initialized later.
          manager.removeReactInstanceEventListener(this);
          runnable.onReactContextInitialized(context);
        }
      });
    }
  }

  /**
   * Work waiting for a root view's tag. A root view holds one event listener, so all the work for
   * it is chained here and runs once, in order.
   */
  private WeakHashMap<ReactRootView, IRootTag> pendingRootTags = new WeakHashMap<>();

  private void doWithRootTag(ReactRootView reactRootView, IRootTag iRootTag) {
    // A tag of zero or less is taken as not yet assigned, so the work is deferred.
    int rootTag = reactRootView.getRootViewTag();
    if (rootTag > 0) {
      iRootTag.dealRootTag(rootTag);
    } else {
      IRootTag waiting = pendingRootTags.get(reactRootView);
      // With two calls before the tag is set, callbacks A then B become one chain that runs A and
      // then B.
      pendingRootTags.put(reactRootView, waiting == null ? iRootTag : (tag) -> {
        waiting.dealRootTag(tag);
        iRootTag.dealRootTag(tag);
      });
      // The listener takes the whole chain out of the map, so re-installing it on every deferred
      // call still runs each callback once, and later events find nothing to run.
      reactRootView.setEventListener((e) -> {
        IRootTag pending = pendingRootTags.remove(reactRootView);
        if (pending != null) {
          pending.dealRootTag(reactRootView.getRootViewTag());
        }
      });
    }
  }

  /**
   * The callback may run at once or later, once the React context exists; a null, non-React or
   * rootless page counts as not ignored.
   */
  private void checkIgnorePage(Activity activity, ICheckIgnorePage iCheckIgnorePage) {
    if (activity == null) {
      iCheckIgnorePage.isIgnore(false);
      return;
    }

    if (!isRN(activity)) {
      iCheckIgnorePage.isIgnore(false);
      return;
    }

    ReactRootView reactRootView = getReactRootView(activity);
    if (reactRootView == null) {
      iCheckIgnorePage.isIgnore(false);
      return;
    }

    runWithReactContext(reactRootView.getReactInstanceManager(), (reactContext) -> {
      RangersApplogReactnativePluginModule module = reactContext.getNativeModule(RangersApplogReactnativePluginModule.class);
      if (module != null) {
        iCheckIgnorePage.isIgnore(module.getIgnorePageSet().contains(reactRootView.getJSModuleName()));
      } else {
        iCheckIgnorePage.isIgnore(false);
      }
    });
  }

  /**
   * 获取上一个页面
   */
  private Map<String,Object> getReferPageInfo() {
    Activity activity = null;
    // Called before the stack changes, so for a new page the first live entry is the previous
    // page; cleared references are skipped.
    Iterator<WeakReference<Activity>> iterator = stack.descendingIterator();
    while (iterator.hasNext()) {
      WeakReference<Activity> item = iterator.next();
      if(item == null || item.get() == null) { continue; }
      activity = item.get();
      break;
    }

    if (activity == null) {
      return null;
    }

    return getReferPage(activity);
  }

  private Map<String, Object> getReferPage(Activity activity) {
    if(activity == null) return null;

    Map activityMapInfo = this.pageInfoMap.get(activity);
    if(activityMapInfo == null) return null;

    // Missing fields become empty strings so the referrer keys are always present; refer_react_tag
    // is added only when a root tag was stored.
    String pageKey         = (String) activityMapInfo.get("page_key");
    String pageTitle       = (String) activityMapInfo.get("page_title");
    String pageManualKey   = (String) activityMapInfo.get("page_manual_key");
    String pagePath        = (String) activityMapInfo.get("page_path");
    Integer rootTag        = (Integer) activityMapInfo.get("rootTag");

    Map<String, Object> result = new HashMap<>();
    result.put("refer_page_key", pageKey == null ? "" : pageKey);
    result.put("refer_page_title", pageTitle == null ? "" : pageTitle);
    result.put("refer_page_manual_key", pageManualKey == null ? "" : pageManualKey);
    result.put("referrer_page_path", pagePath == null ? "" : pagePath);
    if (rootTag != null) {
      result.put("refer_react_tag", rootTag);
    }

    return result;
  }

  /**
   * 从栈顶依次弹出页面，直到栈顶为 findingActivity，
   * 同时删除被弹出页面的页面信息
   */
  private void updateStack(Activity findingActivity) {
    // If findingActivity is never found, the whole stack is emptied along with the page info of
    // every popped entry.
    while (stack.size() > 0) {
      WeakReference<Activity> item = stack.getLast();
      if (item == null) {
        stack.removeLast();
        continue;
      }

      if (item.get() == findingActivity) {
        /// 找到页面
        break;
      }

      /// 未找到页面
      stack.removeLast();
      pageInfoMap.remove(item.get());
    }
  }

  // ----------------------------------------------------

  /// 最近一次 onPaused 的页面
  private Activity pausedActivity;

  /// 页面 显示
  public void onResumed(Activity activity) {
    try {
      // Resuming the same activity that was just paused emits nothing and leaves pausedActivity
      // set.
      if (activity == pausedActivity) {
        return;
      }

      // 上一个页面退出逻辑
      checkIgnorePage(pausedActivity, (isIgnore) -> {
        if (!isIgnore) {
          // The field is read inside the callback because the callback may run after the React
          // context is ready.
          Activity pausedAct = pausedActivity;
          if (pausedAct != null) {
            triggerPageHide(pausedAct);
            pausedActivity = null;
          }
        }
      });

      // 当前页面进入
      checkIgnorePage(activity, (isIgnore) -> {
        if (!isIgnore) {
          triggerPageShow(activity);
        }
      });
    } catch (Exception e) {
      Log.e(TAG, "Activity Resumed", e);
    }
  }

  private void triggerPageShow(Activity activity) {
    try {
      // 刷新前查找一下基页面
      Map<String, Object> referPageInfo = getReferPageInfo();

      boolean isBack = false;
      // Example: A shown, then B, then back to A; A already has info, so this is a return, B's
      // saved info becomes the referrer, and updateStack pops B and drops its info.
      if (pageInfoMap.containsKey(activity)) {
        isBack = true;

        if (lastPageRef != null && lastPageRef.get() != activity) {
          referPageInfo = lastPageInfo;
        } else {
          referPageInfo = null;
        }

        updateStack(activity);
      }

      if (!isBack) {
        // 处理新页面埋点
        ReactRootView reactRootView = getReactRootView(activity);
        if (reactRootView != null) {
          // React pages are pushed only once the context and root tag exist, storing the tag;
          // native pages are pushed at once with class name and title.
          runWithReactContext(reactRootView.getReactInstanceManager(), (reactContext) -> doWithRootTag(reactRootView, (rootTag) -> {
            // 添加相关
            Map pageInfo = new HashMap();
            pageInfo.put("rootTag", rootTag);
            stack.add(new WeakReference<Activity>(activity));
            pageInfoMap.put(activity, pageInfo);
          }));
        } else {
          Map pageInfo = new HashMap();
          pageInfo.put("page_key", activity.getLocalClassName());
          pageInfo.put("page_title", activity.getTitle());

          stack.add(new WeakReference<Activity>(activity));
          pageInfoMap.put(activity, pageInfo);
        }
      }

      // 埋点
      if (isRN(activity)) {
        // 埋点
        ReactRootView reactRootView = getReactRootView(activity);
        if (reactRootView != null) {
          // 生成 埋点参数
          HashMap extra = new HashMap();
          // The extra map is built now, before any wait for the React context or tag.
          extra.put("is_back", isBack);
          CharSequence titleToUse = activity.getTitle();
          if (titleToUse != null && titleToUse.length() > 0) {
            extra.put("page_title", titleToUse.toString());
          }
          if (referPageInfo != null) {
            extra.putAll(referPageInfo);
          }

          runWithReactContext(reactRootView.getReactInstanceManager(), (reactContext) -> {
            RangersAppLogEmitter emitter = reactContext.getNativeModule(RangersAppLogEmitter.class);
            // Waiting for the tag ensures sendPageShowEvent reads an assigned root tag.
            doWithRootTag(reactRootView, (rootTag) -> {
              emitter.sendPageShowEvent(reactRootView, extra);
            });
          });
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "onResumed", e);
    }
  }

  public void onPaused(Activity activity) {
    this.pausedActivity = activity;
  }

  private void triggerPageHide(Activity activity) {
    try {
      // 埋点
      if (isRN(activity)) {
        // 埋点
        ReactRootView reactRootView = getReactRootView(activity);
        if (reactRootView != null) {
          runWithReactContext(reactRootView.getReactInstanceManager(), (reactContext) -> {
            RangersAppLogEmitter emitter = reactContext.getNativeModule(RangersAppLogEmitter.class);
            emitter.sendPageHideEvent(reactRootView, null);
          });
        }
      }

      // Kept so that going back to an earlier page can use this page as its referrer.
      lastPageInfo = getReferPage(activity);
      lastPageRef = new WeakReference<>(activity);
    } catch (Exception e) {
      Log.e(TAG, "onPaused", e);
    }
  }

  /**
   * Walks from the top and merges every entry of map into the info of each React page whose stored
   * root tag equals rootTag; existing keys such as page_title are overwritten by the JS values.
   */
  public void updateRNParams(int rootTag, ReadableMap map) {
    Iterator<WeakReference<Activity>> iterator = stack.descendingIterator();
    while (iterator.hasNext()) {
      WeakReference<Activity> item = iterator.next();
      if(item == null) { continue; }
      Activity activity = item.get();
      if(activity == null || !isRN(activity)) { continue; }

      Map pageInfo = this.pageInfoMap.get(activity);
      if (pageInfo == null) {
        continue;
      }

      Integer realRootTag = (Integer) pageInfo.get("rootTag");
      // Pages whose root tag has not been recorded yet are passed over.
      if (realRootTag != null && rootTag == realRootTag) {
        Iterator<Map.Entry<String, Object>> entryIterator = map.getEntryIterator();
        while (entryIterator.hasNext()) {
          Map.Entry<String, Object> entry = entryIterator.next();
          pageInfo.put(entry.getKey(), entry.getValue());
        }
      }
    }
  }

}
