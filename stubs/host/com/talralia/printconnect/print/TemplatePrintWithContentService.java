// Stand-in for the print app PrintConnect (com.talralia.printconnect), another program that cannot
// be had here: its service that prints data of a type (ZPL, PDF or bitmap) or a ZPL template
// with variables, in a number of copies, and answers through the ResultReceiver in the
// request; and that reports the last print when asked for the final result (an error before any
// print). No printer is attached: a print that the app would send to the printer is only recorded.
package com.talralia.printconnect.print;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.util.HashMap;

public class TemplatePrintWithContentService extends Service {
    private static final String KEY = "com.talralia.printconnect.PrintService.";

    /** The last print: its type, copies and, for a template, its variables. */
    public static HashMap<String, Object> lastPrint = new HashMap<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle data = new Bundle();
        if (intent.hasExtra("isQueryFinalPrintResultKey")) {
            if (lastPrint.isEmpty()) {
                data.putString(KEY + "ERROR_MESSAGE", "Nothing printed yet");
            } else {
                data.putSerializable("PRINT_RESULT_MAP_INFO_KEY", new HashMap<>(lastPrint));
            }
            ((ResultReceiver) intent.getParcelableExtra(KEY + "RESULT_RECEIVER2")).send(lastPrint.isEmpty() ? 1 : 0, data);
        } else {
            String error = print(intent);
            data.putString(KEY + "ERROR_MESSAGE", error);
            ((ResultReceiver) intent.getParcelableExtra(KEY + "RESULT_RECEIVER")).send(error == null ? 0 : 1, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Returns why the request cannot be printed, or null once it is printed. */
    private String print(Intent intent) {
        HashMap<String, Object> job = new HashMap<>();
        byte[] template = intent.getByteArrayExtra(KEY + "TEMPLATE_DATA");
        if (template != null) {
            if (template.length == 0) {
                return "No template to print";
            }
            job.put("type", 0);
            job.put("variables", intent.getSerializableExtra(KEY + "VARIABLE_DATA"));
        } else {
            String data = intent.getStringExtra("origin_data_key");
            int type = intent.getIntExtra("pass_print_data_type_key", -1);
            if (TextUtils.isEmpty(data)) {
                return "No data to print";
            }
            if (type < 0 || type > 2) {
                return "Unknown data type " + type;
            }
            job.put("type", type);
        }
        int copies = intent.getIntExtra("printLabelCopiesKey", 0);
        if (copies < 1) {
            return "No copies to print";
        }
        job.put("copies", copies);
        lastPrint = job;
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
