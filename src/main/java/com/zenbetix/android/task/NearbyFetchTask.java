/*
 * Fetches a JSON array of places around a coordinate from the server on a background thread and
 * hands it to a Callback on the main thread. doInBackground runs the search through the shared
 * StampoServer instance, keeps the array in a field and returns only the error. onPostExecute then
 * calls either onLoaded with that array or onFailed, so the field is read only after the
 * background step has finished.
 */
package com.zenbetix.android.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.zenbetix.android.StampoServer;

import java.lang.ref.WeakReference;

import org.json.JSONArray;

/**
 * Asynchronous task to fetch a list of nearby places.
 */
public class NearbyFetchTask extends AsyncTask<Void, Void, Exception> {
    private static final String TAG = NearbyPlacesTask.class.getSimpleName();

    private final String query;
    private final double latitude;
    private final double longitude;
    private final int radius;
    private final int limit;
    /**
     * Held weakly so that a pending task does not keep an activity alive; once the context is
     * collected, the server lookup receives null.
     */
    private final WeakReference<Context> contextRef;
    private final Callback callback;
    /**
     * Written on the background thread and read in deliverResult; it stays null when the search
     * throws.
     */
    private JSONArray results;

    public NearbyFetchTask(Context context,
                           String query,
                           double latitude,
                           double longitude,
                           int radius,
                           int limit,
                           Callback callback) {
        contextRef = new WeakReference<>(context);
        this.query = query;
        this.latitude = latitude;
        this.longitude = longitude;
        this.callback = callback;
        this.radius = radius;
        this.limit = limit;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        return fetchNearby(params);
    }

    @Override
    protected void onPostExecute(Exception error) {
        deliverResult(error);
    }

    protected Exception fetchNearby(Void... params) {
        Exception error = null;
        StampoServer server = StampoServer.getInstance(contextRef.get());
        try {
            results = server.searchSupportPlaces(query, latitude, longitude, radius, limit);
        } catch (StampoServer.ServerException e) {
            error = e;
        }
        return error;
    }

    /**
     * Runs on the main thread. A null error means the search succeeded; the callback is called
     * without a null check, so it must be set.
     */
    protected void deliverResult(Exception error) {
        if (error == null) {
            callback.onLoaded(results);
        } else {
            callback.onFailed();
            switch(1) {
                case Log.DEBUG:
                    Toast.makeText(contextRef.get(), error.getLocalizedMessage(),
                            Toast.LENGTH_SHORT).show();
            }
        }
    }

    public interface Callback {
        void onLoaded(JSONArray places);
        void onFailed();
    }
}
