/*
 * Fetches program-fence offers for the device's current location and replaces the rows behind
 * contentUri("u") with them. This happens in one batch: a delete of every row, followed by the
 * operations OperationBuilder.addGeofence queues for each offer. Failures are returned to
 * onPostExecute and passed to showError.
 */
package com.zenbetix.android.task;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.sync.OperationBuilder;
import com.zenbetix.android.util.AppUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyOffersTask extends AsyncTask<Void, Void, Exception> {
    @SuppressWarnings("unused")
    private static final String TAG = com.zenbetix.android.task.NearbyOffersTask.class.getSimpleName();

    private final WeakReference<Context> contextRef;

    public NearbyOffersTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected Exception doInBackground(Void... params) {
        // The constructor accepts any Context, but this cast requires an Activity, so any other
        // Context throws ClassCastException here.
        StampoApplication app = StampoApplication.getInstance((Activity)contextRef.get());
        LatLng latLng = AppUtil.getCurrentLatLng(contextRef.get(), app.getSessionInfo());
        StampoServer server = StampoServer.getInstance();

        try {
            JSONArray offers = server.getProgramFence(latLng.latitude, latLng.longitude);
            if (offers == null) {
                // A null offer list returns before anything is queued, so the stored rows stay as
                // they are.
                return null;
            }

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // The delete is the first operation in the batch, so the old rows are removed before
            // the new offers are inserted, and both happen in the same applyBatch call.
            operations.add(ContentProviderOperation.newDelete(StampoProvider.contentUri("u")).build());

            for (int i = 0, len = offers.length(); i < len; i++) {
                JSONObject offer = offers.getJSONObject(i);
                OperationBuilder.addGeofence(operations, offer);
            }

            ContentResolver resolver = contextRef.get().getContentResolver();
            resolver.applyBatch("com.zenbetix.android.stampoprovider", operations);
        } catch (StampoServer.ServerException | OperationApplicationException | RemoteException
                | JSONException | SQLiteException e) {
            return e;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Exception e) {
        showError(e);
    }

    protected void showError(Exception e) {
        if (e != null) {
            switch (1) {
                case 3:
                    Toast.makeText(contextRef.get(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }
}
