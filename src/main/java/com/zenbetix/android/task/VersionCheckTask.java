/*
 * Asks the server whether this app version is still supported and broadcasts the answer inside the
 * app. doInBackground returns the server's JSON, or null on any error. onPostExecute turns that
 * JSON into a local broadcast with three extras.
 */
package com.zenbetix.android.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.zenbetix.android.StampoServer;

import org.json.JSONObject;

/**
 * Performs asynchronous check of app version supported by server.
 */
public class VersionCheckTask extends AsyncTask<Void, Void, JSONObject> {
    private static final String TAG = VersionCheckTask.class.getSimpleName();
    private final int appVersion;
    private Context appContext;

    public VersionCheckTask(Context appContext, int appVersion) {
        // Keeps only the application context, so the task holds no activity.
        this.appContext = appContext.getApplicationContext();
        this.appVersion = appVersion;
    }

    protected JSONObject doInBackground(Void... unused) {
        JSONObject object = null;
        try {
            // Any failure is swallowed; the null result means no broadcast is sent.
            object = StampoServer.getInstance().checkClientVersion(appVersion);
        } catch (Exception e) {
        }
        return object;
    }

    @Override
    protected void onPostExecute(final JSONObject json) {
        if (json != null) {
            // Missing keys fall back to false and to a null message.
            boolean isUpdateAvailable = json.optBoolean("update_available", false);
            boolean isManualUpdateNeeded = json.optBoolean("coerce", false);
            String message = json.optString("message", null);
            Intent intent = new Intent("ernufsridulgdh");
            intent.putExtra("usrtb", isManualUpdateNeeded);
            intent.putExtra("lklim", message);
            intent.putExtra("pouyrtc", isUpdateAvailable);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }
    }
}
