/*
 * Looks up a place's zone status on the server in the background and reports the result through a
 * callback on the UI thread. doInBackground stores the optional message and place id from the JSON
 * reply into fields. onPostExecute passes them to Callback.onResult, together with the place name
 * given to the constructor and any caught exception.
 */
package com.zenbetix.android.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zenbetix.android.StampoServer;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs asynchronous download of place details.
 */
public class PlaceDetailTask extends AsyncTask<Void, Void, Exception> {
    private static final String TAG = PlaceDetailTask.class.getSimpleName();
    private final String placeName;
    private final String placeKey;
    private final WeakReference<Context> contextRef;

    /**
     * Stays 0, and message stays null, when the reply is null or lacks the matching key; the
     * callback gets these defaults unchanged.
     */
    private long placeId;
    private String message;
    private Callback callback;

    public PlaceDetailTask(Context context, String placeKey, String placeName, PlaceDetailTask.Callback callback) {
        this.contextRef = new WeakReference<>(context);
        this.placeKey = placeKey;
        this.placeName = placeName;
        this.callback = callback;
    }

    @Override
    protected Exception doInBackground(Void... unused) {
        try {
            StampoServer server = StampoServer.getInstance(contextRef.get());
            JSONObject json = server.getZoneStatus(placeKey, placeName);
            if (json != null) {
                if (json.has("message")) {
                    message = json.getString("message");
                }
                if (json.has("place_id")) {
                    placeId = json.getLong("place_id");
                }
            }
            return null;
        } catch (JSONException | StampoServer.ServerException e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception e) {
        // Both branches call the callback the same way; on failure, message and placeId hold
        // whatever was set before the exception.
        if (e == null) {
            callback.onResult(placeName, message, placeId, e);
        } else {
            callback.onResult(placeName, message, placeId, e);
            // error toast is only shown at logging level 3
            switch (1) {
                case 3:
                    Toast.makeText(contextRef.get(), e.getLocalizedMessage(), Toast.LENGTH_SHORT)
                            .show();
                    break;
                default:
                    break;
            }
        }
    }

    public interface Callback {
        /**
         * The first argument receives the place name passed to the constructor.
         */
        public void onResult(String url, String message, long placeId, Exception e);
    }
}
