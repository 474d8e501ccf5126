/*
 * Builds the React Native host with the app's bridge packages, loads native libraries and
 * key-value storage when the process starts, forwards every activity's resume and pause to
 * RangersAppLogNavStack for page tracking, and keeps the name of the page focused in JS.
 */
package com.taldevik;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.brilevio.RangersAppLogNavStack;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.taldevik.module.MainRNPackage;
import com.taldevik.module.uilib.ToastPackage;
import com.taldevik.support.AppUtils;
import com.tencent.mmkv.MMKV;

import org.devio.rn.splashscreen.SplashScreenReactPackage;

import java.util.Arrays;
import java.util.List;

import cn.talralia.scan.rn.RCTCameraAndroidPackage;

public class MainApplication extends Application implements ReactApplication {

    /**
     * Name of the page that has the focus in JS, set through CommonModule; never null.
     */
    private String focusPageName = "";

    /**
     * Created once per application and returned by getReactNativeHost; React Native reads
     * developer support, the package list and the JS entry module from it.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support follows the debuggable flag of the installed build, so debug
            // builds get it and release builds do not.
            return AppUtils.isDebug(MainApplication.this);
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Native modules and view managers reach JS only through the packages listed here.
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new SplashScreenReactPackage(),
                    new MainRNPackage(),
                    new ToastPackage(),
                    new RCTCameraAndroidPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            // Name of the JS entry module, used to locate the bundle in developer mode.
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // SoLoader has to be set up before React Native loads its native libraries, so it runs
        // right after super.onCreate.
        SoLoader.init(this, false);
        // MMKV has to be initialized before any MMKV instance is used.
        MMKV.initialize(this);
        // 页面埋点：页面的显示与隐藏交给 RangersAppLogNavStack
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Called for every activity in the app, not only React ones.
                RangersAppLogNavStack.getInstance().onResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                RangersAppLogNavStack.getInstance().onPaused(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public String getFocusPageName() {
        return focusPageName;
    }

    public void setFocusPageName(String focusPageName) {
        this.focusPageName = focusPageName == null ? "" : focusPageName;
    }
}
