package com.taldevik;

import android.Manifest;
import android.os.Bundle;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.talralia.commodule.util.PermissionUtil;
import com.talralia.commodule.util.RNUtils;
import com.talralia.commodule.util.ToastUtils;
import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.function.chunks.hardwarescan.HWScanManager;
import com.function.chunks.hardwarescan.HWScanResultListener;

import java.util.Collections;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {
    /**
     * Returns the name of the main component registered from JavaScript. This is
     * used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "TaldeVik";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 设置启动页
        SplashScreen.show(this);
        // Passing null instead of savedInstanceState means no earlier fragment or view state is
        // restored, so the React root is always built fresh.
        super.onCreate(null);
        // 获取系统常规必须的权限
        requestMustPermission();
        // 初始化扫码监听
        HWScanManager.init(this, new HWScanResultListener() {
            @Override
            public void result(String value) {
                WritableMap body = Arguments.createMap();
                body.putString("code", value);
                // The React context stays null until the JS bridge has started; a scan arriving
                // before then is dropped with a toast, not queued.
                if (null == getReactContext()) {
                    ToastUtils.showShortToast(getApplication(), "项目初始化未完成，请等待完成后重试");
                    return;
                }
                RNUtils.sendEventToJs(getReactContext(), "CodeScanned", body);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the scanner set up in onCreate.
        HWScanManager.destroy();
    }

    /**
     * 请求系统必须的权限
     */
    private void requestMustPermission() {
        PermissionUtil.permissionsCheck(MainActivity.this, Collections.singletonList(Manifest.permission.CAMERA),
                new PermissionUtil.PermissionRequestCallback() {
                    @Override
                    public void success() {

                    }

                    @Override
                    public void reject(String permission, String message, Throwable e) {
                        ToastUtils.showShortToast(getApplication(), message);
                    }
                });

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 这边指定 WebView 的页面名字与原生界面事件相隔离
        if (((MainApplication) getApplication()).getFocusPageName().equals("WebView")) {
            return super.dispatchKeyEvent(event);
        }
        // Keys up to ENDCALL and keys of the virtual keyboard pass through. Other physical keys
        // except DEL are consumed as scanner input, down and up alike, and "CodeScan" is sent to JS
        // before each one is analysed.
        if (event.getDeviceId() != KeyCharacterMap.VIRTUAL_KEYBOARD && event.getKeyCode() > KeyEvent.KEYCODE_ENDCALL && event.getKeyCode() != KeyEvent.KEYCODE_DEL) {
            // 在此方法中接收KeyEvent
            RNUtils.sendEventToJs(getReactContext(), "CodeScan", null);
            HWScanManager.analysisKeyEvent(event);
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Null until the React instance has created its context.
     */
    private ReactContext getReactContext() {
        return ((MainApplication) getApplication()).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }
}
