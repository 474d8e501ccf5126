// Stand-in for the print app PrintConnect (com.talralia.printconnect), another program that cannot
// be had here: its service that reports the printer's status through the ResultReceiver in the
// request. No printer is attached; it reports one printer, ready to print.
package com.talralia.printconnect.print;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import java.util.HashMap;

public class GetPrinterStatusService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HashMap<String, Object> status = new HashMap<>();
        status.put("isReadyToPrint", true);
        status.put("isHeadCold", false);
        status.put("isHeadOpen", false);
        status.put("isPaperOut", false);
        status.put("isPaused", false);
        status.put("isRibbonOut", false);
        status.put("friendlyName", "Stand-in printer");
        Bundle data = new Bundle();
        data.putSerializable("PrinterStatusMap", status);
        ResultReceiver receiver = intent.getParcelableExtra("com.talralia.printconnect.PrintService.RESULT_RECEIVER");
        receiver.send(0, data);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
