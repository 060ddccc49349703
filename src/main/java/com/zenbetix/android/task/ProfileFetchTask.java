/*
 * Loads the server's zone info as a JSON object on a background thread and reports it to an
 * optional Callback on the main thread. The fetch stores the object in a field and returns only
 * the error, which onPostExecute uses to choose between onLoaded and onFailed.
 */
package com.zenbetix.android.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.zenbetix.android.StampoServer;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * asynchronous task to fetch zone info from the server.
 */
public class ProfileFetchTask extends AsyncTask<Void, Void, Exception> {
    private static final String TAG = ProfileFetchTask.class.getSimpleName();

    private WeakReference<Context> contextRef;
    private final Callback callback;
    /**
     * Written on the background thread; stays null when the fetch throws.
     */
    private JSONObject profile;

    public ProfileFetchTask(Context context, Callback callback) {
        this.callback = callback;
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected Exception doInBackground(Void... params) {
        return fetchProfile(params);
    }

    @Override
    protected void onPostExecute(Exception error) {
        deliverResult(error);
    }

    protected Exception fetchProfile(Void... params) {
        Exception error = null;
        // The context is held weakly; once it has been collected, getInstance receives null.
        StampoServer server = StampoServer.getInstance(contextRef.get());
        try {
            profile = server.getZoneInfo();
        } catch (StampoServer.ServerException e) {
            error = e;
        }
        return error;
    }

    /**
     * A null callback is allowed, and the result is then dropped. Unlike the nearby search,
     * onFailed receives the exception itself.
     */
    protected void deliverResult(Exception error) {
        if (error == null) {
            if (callback != null) {
                callback.onLoaded(profile);
            }
        } else {
            if (callback != null) {
                callback.onFailed(error);
            }
            switch(1) {
                case Log.DEBUG:
                    Toast.makeText(contextRef.get(), error.getLocalizedMessage(),
                            Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * callbacks for consumers of this task.
     */
    public interface Callback {
        void onLoaded(JSONObject profile);
        void onFailed(Exception e);
    }
}
