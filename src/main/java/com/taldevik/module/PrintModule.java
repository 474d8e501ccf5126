/*
 * Connects JavaScript calls from a React Native app to the print services of an external app, and
 * to an in-app web page. Each service call builds an explicit Intent that names a service inside
 * PACKAGE_NAME and attaches its extras. It also attaches a ResultReceiver that settles the JS
 * promise from the service's reply, then passes the Intent to startService, which rejects the
 * promise when the service cannot be reached. Reply bundles that hold a HashMap are flattened into
 * a WritableMap by printerCallMapToPassMap. openPrintWebPage keeps its promise in a static field
 * until the static resolveH5Path hands back the saved path.
 */
package com.taldevik.module;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.util.Log;

import com.talralia.commodule.util.MLog;
import com.taldevik.PrintWebViewActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashMap;
import java.util.Map;

public class PrintModule extends ReactContextBaseJavaModule {

    /**
     * Extra keys placed on the Intents sent to the print services and read from their reply
     * Bundles.
     */
    public static final String ERROR_MESSAGE_KEY = "com.talralia.printconnect.PrintService.ERROR_MESSAGE";
    public static final String RESULT_RECEIVER_KEY = "com.talralia.printconnect.PrintService.RESULT_RECEIVER";
    public static final String PRINT_RESULT_RECEIVER_KEY = "com.talralia.printconnect.PrintService.RESULT_RECEIVER2";
    public static final String VARIABLE_DATA_KEY = "com.talralia.printconnect.PrintService.VARIABLE_DATA";
    public static final String TEMPLATE_DATA_KEY = "com.talralia.printconnect.PrintService.TEMPLATE_DATA";
    //要打印的数据
    public static final String PASS_ORIGIN_DATA_KEY = "origin_data_key";
    //要打印的数据类型
    public static final String PASS_PRINT_DATA_TYPE_KEY = "pass_print_data_type_key";

    /**
     * Request code that openPrintWebPage passes to startActivityForResult.
     */
    public static final int CODE_PRINT_WEB_VIEW_RESULT = 3;
    /**
     * 打印结果内容
     */
    public static final String PRINT_RESULT_MAP_INFO_KEY = "PRINT_RESULT_MAP_INFO_KEY";
    /**
     * Key under which a printerStatus reply carries its serialized HashMap of status values.
     */
    public static final String PRINTER_STATUS_MAP_KEY = "PrinterStatusMap";
    /**
     * 打印张数
     */
    public static final String PRINT_LABEL_COPIES_KEY = "printLabelCopiesKey";
    public static final String PRINT_LABEL_NUMS_KEY = "PRINT_LABLE_NUMS_KEY";
    public static final String IS_QUERY_FINAL_PRINT_RESULT_KEY = "isQueryFinalPrintResultKey";
    public static final String PACKAGE_NAME = "com.talralia.printconnect";
    /**
     * 打印扩展名
     */
    public static final int TYPE_ZPL = 0;
    /**
     * These values reach JS through getConstants as ZplType, PdfType and BitmapType, and come back
     * as print's passPrintType.
     */
    public static final int TYPE_PDF = 1;
    public static final int TYPE_BITMAP = 2;

    /**
     * Fully qualified class names of services inside the external package, used with
     * ComponentName.
     */
    public static final String PRINTER_STATUS_SERVICE = PACKAGE_NAME + ".print.GetPrinterStatusService";
    public static final String PRINT_TEMPLATE_SERVICE = PACKAGE_NAME + ".print.TemplatePrintWithContentService";

    private static final String E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST";
    /**
     * Static, so one pending web-page promise is shared across module instances; a later
     * openPrintWebPage call replaces it.
     */
    private static Promise mPrintPromise;

    public PrintModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "PrintModule";
    }

    /**
     * Takes a {@link ResultReceiver} i.e. {@code receiver}
     * and returns a copy by actually creating a new object from it through a Parcel.
     *
     * @param receiver is a {@link ResultReceiver} instance to make a copy of
     * @return the newly created object which isn't the same as {@code receiver}
     */
    private ResultReceiver buildIPCSafeReceiver(ResultReceiver receiver) {
        // Create a Parcel to temporary hold the object
        Parcel parcel = Parcel.obtain();
        // Serialize the object using Parcel
        receiver.writeToParcel(parcel, 0);
        // Once serialized, set the position to the beginning in order to read it back
        parcel.setDataPosition(0);
        // Create another object and unserialize ResultReceiver original instance
        ResultReceiver copy = ResultReceiver.CREATOR.createFromParcel(parcel);
        // Finally, recycle the parcel since it's not needed anymore
        parcel.recycle();
        // and return the new object, which is actually different from the original one
        return copy;
    }

    /**
     * 检查app应用是否安装
     *
     * @param context     上下文
     * @param packageName packagename
     * @return true安装，false未安装
     */
    private boolean checkAppInstalled(Context context, String packageName) {
        // A null or empty name counts as not installed without asking the PackageManager.
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        PackageInfo packageInfo;
        try {
            // Flag 0 asks for no extra package details, because only existence matters;
            // NameNotFoundException leaves packageInfo null, so the method returns false.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageInfo = null;
        }
        return packageInfo != null;
    }


    /**
     * 获取打印机状态信息
     */
    @ReactMethod
    public void printerStatus(final Promise promise) {
        // Checked before any Intent is built, so a missing app rejects the promise at once.
        if (!checkAppInstalled(getReactApplicationContext(), PACKAGE_NAME)) {
            promise.reject("error", "PrintConnect is not installed");
            return;
        }
        Intent i = new Intent();
        i.setComponent(new ComponentName(PACKAGE_NAME, PRINTER_STATUS_SERVICE));
        // The receiver is copied through a Parcel so the Intent carries a plain ResultReceiver;
        // send() on the copy is forwarded back to this anonymous instance. With a null Handler,
        // onReceiveResult runs on the thread that delivers the result, not the main thread.
        i.putExtra(RESULT_RECEIVER_KEY, buildIPCSafeReceiver(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Log.i("result", resultData.toString());
                // Result code 0 means success; any other code is treated as a failure whose text
                // sits under ERROR_MESSAGE_KEY.
                if (resultCode == 0) {
                    if (resultData.getSerializable(PRINTER_STATUS_MAP_KEY) != null) {
                        // Unchecked cast: the serialized value must really be a HashMap<String,
                        // Object>, or a ClassCastException is thrown here.
                        final HashMap<String, Object> printerStatusMap = (HashMap<String, Object>) resultData.getSerializable(PRINTER_STATUS_MAP_KEY);
                        WritableMap map = printerCallMapToPassMap(printerStatusMap);
                        promise.resolve(map);
                    } else {
                        promise.reject("error", "No printer selected");
                    }
                } else {
                    //此处处理打印机错误信息
                    String errorMessage = resultData.getString(ERROR_MESSAGE_KEY);
                    promise.reject("error", errorMessage);
                }
            }
        }));
        // startService may also reject the same promise if the service cannot be started.
        startService(i, promise);
    }


    /**
     * 根据类型打印
     */
    @ReactMethod
    public void print(String printKey, @PrintType final int passPrintType, final int printNumber, final Promise promise) {
        // Unlike printerStatus, no install check is made first; a missing service is caught by
        // startService's null result.
        Intent i = new Intent();
        i.setComponent(new ComponentName(PACKAGE_NAME, PRINT_TEMPLATE_SERVICE));
        i.putExtra(PASS_ORIGIN_DATA_KEY, printKey);
        i.putExtra(PASS_PRINT_DATA_TYPE_KEY, passPrintType);
        // Copies are clamped to at least one: 0 or -2 sends 1, while 4 sends 4.
        i.putExtra(PRINT_LABEL_COPIES_KEY, printNumber > 0 ? printNumber : 1);

        i.putExtra(RESULT_RECEIVER_KEY, buildIPCSafeReceiver(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == 0) {
                    promise.resolve(null);
                } else {
                    String errorMessage = resultData.getString(ERROR_MESSAGE_KEY);
                    promise.reject("error", errorMessage);
                }
            }
        }));
        startService(i, promise);
    }


    /**
     * 使用ZPL模板和变量数据打印
     */
    @ReactMethod
    public void printZplWithTemplate(String base64Data, ReadableMap variableData, int printNumber, final Promise promise) {
        byte[] file = null;
        try {
            // Sends the UTF-8 bytes of the Base64 text itself, without decoding it; every Java
            // platform must support UTF-8, so file is expected to be set.
            file = base64Data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        HashMap<String, Object> varData = new HashMap<String, Object>();
        ReadableMapKeySetIterator iterator = variableData.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType readableType = variableData.getType(key);
            // Only strings and numbers are accepted. Numbers become strings via getDouble, so 3
            // becomes "3.0" and 2.5 becomes "2.5". Any other type throws before an Intent is built
            // or a service is started.
            switch (readableType) {
                case String:
                    varData.put(key, variableData.getString(key));
                    break;
                case Number:
                    varData.put(key, String.valueOf(variableData.getDouble(key)));
                    break;
                default:
                    throw new IllegalArgumentException("Could not convert object with key: " + key + ".");
            }
        }

        Intent i = new Intent();
        i.setComponent(new ComponentName(PACKAGE_NAME, PRINT_TEMPLATE_SERVICE));
        i.putExtra(TEMPLATE_DATA_KEY, file);
        i.putExtra(VARIABLE_DATA_KEY, varData);
        // Same clamping as in print: a count of zero or below sends one copy.
        i.putExtra(PRINT_LABEL_COPIES_KEY, printNumber > 0 ? printNumber : 1);

        i.putExtra(RESULT_RECEIVER_KEY, buildIPCSafeReceiver(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == 0) {
                    promise.resolve(null);
                } else {
                    String errorMessage = resultData.getString(ERROR_MESSAGE_KEY);
                    promise.reject("error", errorMessage);
                }
            }
        }));
        startService(i, promise);
    }


    /**
     * 是否查询最终的打印结果？
     */
    @ReactMethod
    public void queryPrintResult(boolean isQueryFinalPrintResult, final Promise promise) {
        Intent i = new Intent();
        i.setComponent(new ComponentName(PACKAGE_NAME, PRINT_TEMPLATE_SERVICE));
        // Sent without a template or data, so this call only asks about results rather than
        // starting a print.
        i.putExtra(IS_QUERY_FINAL_PRINT_RESULT_KEY, isQueryFinalPrintResult);

        // This query uses PRINT_RESULT_RECEIVER_KEY, not RESULT_RECEIVER_KEY. Any result code
        // resolves the promise with the map under PRINT_RESULT_MAP_INFO_KEY; an answer without
        // that map rejects it with the print app's error message.
        i.putExtra(PRINT_RESULT_RECEIVER_KEY, buildIPCSafeReceiver(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                final HashMap<String, Object> printResultMap = (HashMap<String, Object>) resultData.getSerializable(PRINT_RESULT_MAP_INFO_KEY);
                if (printResultMap == null) {
                    promise.reject("error", resultData.getString(ERROR_MESSAGE_KEY));
                    return;
                }
                WritableMap map = printerCallMapToPassMap(printResultMap);
                promise.resolve(map);
            }
        }));
        // If the service cannot be started, startService rejects the promise and the receiver is
        // never called.
        startService(i, promise);
    }

    /**
     * Shared by every call that talks to the print service. The pending promise is rejected when
     * the service is not found (the print app is not installed) or cannot be started.
     */
    private void startService(Intent i, Promise promise) {
        ReactApplicationContext context = getReactApplicationContext();
        try {
            // Context.startService returns null when no service matches the explicit component,
            // which is read as the app not being installed.
            if (context.startService(i) == null) {
                promise.reject("error", "PrintConnect is not installed");
            }
        } catch (Exception e){
            e.printStackTrace();
            // Fall back to a foreground service start when a background start is refused
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // If this foreground start succeeds, the promise stays pending until the
                    // receiver answers.
                    context.startForegroundService(i);
                } catch (Exception e1 ){
                    MLog.e("TAG",e1.getMessage());
                    promise.reject("error", e1.getMessage(), e1);
                }
            } else {
                promise.reject("error", e.getMessage(), e);
            }
        }
    }

    /**
     * Converts each entry by its runtime type: Boolean and Integer keep their JS types. Anything
     * else is turned into a string, so a Long 5 becomes "5" and a null value becomes "null".
     */
    private WritableMap printerCallMapToPassMap(HashMap<String, Object> printerStatusMap) {
        WritableMap map = Arguments.createMap();
        for (Map.Entry<String, Object> entry : printerStatusMap.entrySet()) {
            if (entry.getValue() instanceof Boolean) {
                map.putBoolean(entry.getKey(), (Boolean) entry.getValue());
            } else if (entry.getValue() instanceof Integer) {
                map.putInt(entry.getKey(), (Integer) entry.getValue());
            } else {
                String str = String.valueOf(entry.getValue());
                //如果是boolean 类型
                if (str.equals("true") || str.equals("false")) {
                    map.putBoolean(entry.getKey(), Boolean.parseBoolean(str));
                } else {
                    map.putString(entry.getKey(), str);
                }
            }
        }
        return map;
    }

    @Override
    public Map<String, Object> getConstants() {
        // Status and info keys map to their own names, so JS can refer to keys of the reply maps
        // through these constants.
        final Map<String, Object> constants = new HashMap<>();
        constants.put("isReadyToPrint", "isReadyToPrint");
        constants.put("isHeadCold", "isHeadCold");
        constants.put("isHeadOpen", "isHeadOpen");
        constants.put("isPaperOut", "isPaperOut");
        constants.put("isPaused", "isPaused");
        constants.put("isRibbonOut", "isRibbonOut");

        constants.put("friendlyName", "friendlyName");
        constants.put("allowCache", "allowCache");

        // These numbers match the TYPE_ constants, so JS can pass them straight to print as the
        // type argument.
        constants.put("ZplType", TYPE_ZPL);
        constants.put("PdfType", TYPE_PDF);
        constants.put("BitmapType", TYPE_BITMAP);

        constants.put("type", "type");
        return constants;
    }

    /**
     * 打开hybrid页面加载H5
     *
     * @param title    页面标题
     * @param url      H5 地址
     * @param promise  js 执行结果
     * @param savePath 打印模板保存地址
     */
    @ReactMethod
    public void openPrintWebPage(final String title, final String url, final String savePath, final Promise promise) {
        // A null activity is rejected early, because startActivityForResult needs a running
        // Activity.
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist");
            return;
        }
        // Stored before launch so that resolveH5Path can settle it once the page produces a path.
        mPrintPromise = promise;

        Intent i = new Intent(getCurrentActivity(), PrintWebViewActivity.class);
        i.putExtra("url", url);
        i.putExtra("title", title);
        i.putExtra("savePath", savePath);
        // CODE_PRINT_WEB_VIEW_RESULT identifies this launch when the result comes back to the
        // current activity.
        currentActivity.startActivityForResult(i, CODE_PRINT_WEB_VIEW_RESULT);
    }

    /**
     * Resolves the pending promise at most once, then clears it; calls with nothing pending do
     * nothing.
     */
    public static void resolveH5Path(String path) {
        if (mPrintPromise != null) {
            mPrintPromise.resolve(path);
            mPrintPromise = null;
        }
    }

    /**
     * Kept only in source and limited to parameters; it declares no members and does not check the
     * values passed to print.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Target(ElementType.PARAMETER)
    public @interface PrintType {
    }

}
