/*
 * Fetches offers from the server in the background and inserts them into the app's content
 * provider in one batch. doInBackground reads the last stored id through StampoQueries and sends
 * it with the location to the server. It then turns the returned JSON into INSERT operations via
 * OperationBuilder and applies them under the provider authority. Any exception is returned as the
 * result instead of thrown, so onPostExecute receives it on the UI thread.
 */
package com.zenbetix.android.task;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zenbetix.android.StampoServer;
import com.zenbetix.android.sync.OperationBuilder;
import com.zenbetix.android.sync.StampoQueries;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Use for offline offers fetch
 */
public class LocationUploadTask extends AsyncTask<Void, Void, Exception> {
    private static final String TAG = LocationUploadTask.class.getSimpleName();
    /**
     * Held weakly so a queued task does not keep the context alive; every use calls get() again,
     * which returns null once the context has been collected.
     */
    private final WeakReference<Context> contextRef;
    private Location location;

    public LocationUploadTask(Context context, Location location) {
        this.contextRef = new WeakReference<>(context);
        this.location = location;
    }

    @Override
    protected Exception doInBackground(Void... unused) {
        try {
            StampoServer server = StampoServer.getInstance(contextRef.get());
            long lastId = StampoQueries.queryLastId(contextRef.get());
            JSONObject offers = server.getOffersOffline(lastId, location);

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            OperationBuilder.addOffers(operations, offers, OperationBuilder.Operation.INSERT);
            contextRef.get().getContentResolver().applyBatch("com.zenbetix.android.stampoprovider", operations);
        } catch (Exception e) {
            return e;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Exception e) {
        super.onPostExecute(e);
        if (e != null) {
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
}
