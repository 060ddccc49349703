/*
 * Fetches one page of up to 20 places for a position and offset, stores them through the provider,
 * and reports through ErrorCallback: onFailure with the exception, or onError3 with the number of
 * places fetched. An offset of 0 clears contentUri("v") at once. For each place, rows in "k"
 * matching b=? and rows in "l" matching a=? are deleted and insert operations are queued by
 * addPlace, all applied in one batch. Server errors in the 4xx range also show their message in a
 * long toast.
 */
package com.zenbetix.android.task;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.widget.Toast;

import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.sync.OperationBuilder;
import com.zenbetix.android.util.SettingsStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffersRefreshTask extends AsyncTask<Void, Void, Exception> {
    private static final String TAG = com.zenbetix.android.task.OffersRefreshTask.class.getSimpleName();

    private final WeakReference<Context> contextRef;
    // number of fetched places, reported on success
    private int count = 0;
    private final double latitude;
    private final double longitude;
    private final int offset;
    private final ErrorCallback listener;

    public OffersRefreshTask(Context context, double latitude, double longitude, int offset,
                             ErrorCallback listener) {
        this.contextRef = new WeakReference<>(context);
        this.latitude = latitude;
        this.longitude = longitude;
        this.offset = offset;
        this.listener = listener;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        JSONArray offers;
        try {
            // When the context has been collected, nothing is fetched and null is returned, so the
            // listener gets onError3 with a count of 0.
            if (contextRef.get() != null) {
                offers = StampoServer.getInstance(contextRef.get()).getPlaces(latitude, longitude,
                            offset, 20);
                if (offers == null) {
                    // A null list is treated as a successful fetch of zero places.
                    count = 0;
                    return null;
                }

                boolean enabled = Boolean.parseBoolean(SettingsStore.getValue(contextRef.get(),
                        "category_filter_enabled", Boolean.toString(false)));

                ContentResolver resolver = contextRef.get().getContentResolver();
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                // if this is a refresh, then delete all existing places
                if (offset == 0) {
                    // This runs outside the batch, so the places are already cleared if the task
                    // fails or is cancelled later.
                    resolver.delete(StampoProvider.contentUri("v"), null, null);
                }

                count = offers.length();
                for (int i = 0; i < count; i++) {
                    JSONObject place = offers.getJSONObject(i);
                    if (enabled) {
                        place.put("is_filtered", true);
                    }
                    String idStr = String.valueOf(place.getLong("id"));

                    // delete rows tied to this place before re-inserting it
                    operations.add(ContentProviderOperation.newDelete(StampoProvider.contentUri("k"))
                            .withSelection("b=?", new String[] { idStr }).build());
                    operations.add(ContentProviderOperation.newDelete(StampoProvider.contentUri("l"))
                            .withSelection("a=?", new String[] { idStr }).build());

                    // queue inserts for the place
                    OperationBuilder.addPlace(contextRef.get(), operations, place);
                }
                // Cancelling skips applyBatch and resets count, so no queued operation is written.
                if (isCancelled()) {
                    count = 0;
                    return null;
                }
                resolver.applyBatch("com.zenbetix.android.stampoprovider", operations);
            }
            return null;
        } catch (StampoServer.ServerException | RemoteException | JSONException
                | OperationApplicationException e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception e) {
        notifyResult(e);
    }

    /**
     * The listener gets onFailure on error and onError3 only on success, never both.
     */
    protected void notifyResult(Exception e) {
        if (e != null) {
            // notify offers fetch error
            if (listener != null) {
                listener.onFailure(e);
            }

            switch (1) {
                case 3:
                    Toast.makeText(contextRef.get(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            if (e instanceof StampoServer.ServerException) {
                StampoServer.ServerException exception = (StampoServer.ServerException)e;
                // Integer division picks out codes 400 to 499: for example, 404 / 100 = 4 shows
                // the toast, while 500 / 100 = 5 does not. This toast is in addition to the
                // onFailure call above.
                if (exception.getCode() / 100 == 4) {
                    Toast.makeText(contextRef.get(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            if (listener != null) {
                listener.onError3(count);
            }
        }
    }
}
