/*
 * Exposes to JavaScript a classic Bluetooth serial link to one fixed device, plus two helpers:
 * storing the focused page name in the application and deleting a content URI. connect opens an
 * RFCOMM socket and keeps it and its streams in fields, so write and run depend on a prior
 * successful connect; after a failed connect the streams are null and write only logs the
 * resulting exception. run starts a background reader that logs whatever arrives.
 */
package com.taldevik.module;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.net.Uri;
import android.util.Log;

import com.taldevik.MainApplication;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class CommonModule extends ReactContextBaseJavaModule {

    BluetoothAdapter bluetoothAdapter;
    BluetoothDevice device;
    BluetoothSocket socket;
    OutputStream outputStream;
    InputStream inputStream;

    public CommonModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void setFocusPageName(String pageName) {
        // MainActivity reads this name to decide whether key events go to the hardware scanner or
        // pass through for the WebView page; with no current activity the call is dropped.
        if (null != getCurrentActivity() && null != getCurrentActivity().getApplication()) {
            ((MainApplication) getCurrentActivity().getApplication()).setFocusPageName(pageName);
        }
    }

    @ReactMethod
    public void connect() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        device = bluetoothAdapter.getRemoteDevice("00:11:35:57:10:60");
        // A link from an earlier call is closed before a new one is opened.
        close();
        try {
            // connect blocks until the link is up or fails, on whichever thread the bridge runs
            // this method.
            socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            socket.connect();
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();
            Log.i("1---", "连接成功");
        } catch (Exception e) {
            e.printStackTrace();
            // A failed attempt is closed and all three fields reset to null.
            close();
        }
    }

    /** Closes the socket, and with it its streams. */
    private void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Fields are cleared even if close throws, so connect always starts from an empty state.
        socket = null;
        outputStream = null;
        inputStream = null;
    }

    @ReactMethod
    public void write(String str) {
        try {
            // Android's default charset is UTF-8, so each non-ASCII character becomes several
            // bytes.
            outputStream.write(str.getBytes());
            Log.i("1---", "发送成功" + str);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("1---e", "e" + e.getMessage());
        }
    }

    @ReactMethod
    public void run() {
        // Reads on its own thread, so the bridge's other calls still run; reading ends when the
        // link ends or a read fails.
        new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                while (true) {
                    // read blocks until data arrives and returns -1 once the remote end closes,
                    // ending the thread.
                    int rawLen = inputStream.read(buffer);
                    if (rawLen < 0) {
                        return;
                    }
                    // ISO-8859-1 maps each byte to one char, so no byte is rejected or merged;
                    // bytes 0x41 0x42 0x43 log as ABC.
                    String receive = new String(buffer, 0, rawLen, "ISO-8859-1");
                    Log.i("1---", "data:" + receive);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    @ReactMethod
    public void deletePicFromGallery(String url) {
        try {
            Uri uri = Uri.parse(url);
            // Any failure, including no current activity, is only logged; JavaScript gets no
            // result.
            getCurrentActivity().getContentResolver().delete(uri, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        return "CommonModule";
    }

}
