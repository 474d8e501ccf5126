/*
 * Exposes a React Native module named VersionUpdate with two JavaScript-callable methods. One
 * resolves a promise with a product, and the other hands a local APK path to the system as an
 * install view intent.
 */
package com.syvotec;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

import java.io.File;

@ReactModule(name = VersionUpdateModule.NAME)
public class VersionUpdateModule extends ReactContextBaseJavaModule {
  public static final String NAME = "VersionUpdate";

  public VersionUpdateModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public void multiply(double a, double b, Promise promise) {
    // The promise always resolves with a * b and is never rejected.
    promise.resolve(a * b);
  }
  /**
   * 安装APK文件
   */
  @ReactMethod
  public void installApk(String path) {
    // With no current activity the call does nothing, and JavaScript gets no signal because no
    // promise is passed.
    if (getCurrentActivity() != null && getCurrentActivity().getApplicationInfo() != null) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Uri data;
      // 判读版本是否在7.0以上
      File apkFile = new File(path);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        data = FileProvider.getUriForFile(getCurrentActivity(),
          getCurrentActivity().getApplicationInfo().packageName + ".upgrade.fileProvider", apkFile);
        // The installer can read the content URI only because of this grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      } else {
        data = Uri.fromFile(apkFile);
      }
      // This MIME type sends the view intent to a package installer.
      intent.setDataAndType(data, "application/vnd.android.package-archive");
      getCurrentActivity().startActivity(intent);
    }
  }
}
