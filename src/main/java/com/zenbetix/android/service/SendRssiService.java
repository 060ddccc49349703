package com.zenbetix.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.zenbetix.android.task.WifiSampleUploadTask;

/**
 * Started by NewWifiScanReceiver's five-minute alarm. Uploads the signal samples of table ll one
 * WifiSampleUploadTask batch after another until none are left or an upload fails, then stops.
 */
public class SendRssiService extends Service implements WifiSampleUploadTask.UploadListener {

    private boolean uploading = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!uploading) {
            uploading = true;
            upload();
        }
        return START_NOT_STICKY;
    }

    private void upload() {
        new WifiSampleUploadTask(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onComplete(boolean isBatch) {
        // true: more rows were left than the batch took.
        if (isBatch) {
            upload();
        } else {
            uploading = false;
            stopSelf();
        }
    }

    @Override
    public void onFailure(Exception e) {
        uploading = false;
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
