/*
 * Loads one page of up to 20 offers for a position and offset, stores them through the provider,
 * and passes the loaded offer ids and the server's unopened count to OffersCallback. An offset of
 * 0 counts as a fresh refresh and clears contentUri("q") at once. For each offer, rows keyed by
 * its id in "k" and "m" are deleted and insert operations are queued, and everything queued is
 * applied in one batch at the end.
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OffersLoadTask extends AsyncTask<Void, Void, Exception> {
    private static final String TAG = com.zenbetix.android.task.OffersLoadTask.class.getSimpleName();
    private final WeakReference<Context> contextRef;
    private final double latitude;
    private final double longitude;
    private final int offset;
    private final OffersCallback callback;

    private int unreadCount;
    /**
     * Filled on the background thread and read in notifyResult on the main thread after the task
     * finishes.
     */
    private List<Long> offerIds = new ArrayList<>();

    public OffersLoadTask(Context context, double latitude, double longitude, int offset,
            OffersCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.latitude = latitude;
        this.longitude = longitude;
        this.offset = offset;
        this.callback = callback;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        JSONObject response;
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        try {
            response = StampoServer.getInstance(context).getOffers(latitude, longitude,
                    offset, 20);
            ContentResolver resolver = context.getContentResolver();
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            if (response != null && response.has("offers")) {
                JSONArray offers = response.getJSONArray("offers");
                boolean enabled = Boolean.parseBoolean(SettingsStore.getValue(context,
                        "category_filter_enabled", Boolean.toString(false)));

                // if this is a new refresh, then delete existing offers
                if (offset == 0) {
                    // This delete runs immediately instead of in the batch, so it takes effect
                    // even if a later step fails or the task is cancelled.
                    resolver.delete(StampoProvider.contentUri("q"), null, null);
                }

                offerIds.clear();
                for (int i = 0, len = offers.length(); i < len; i++) {
                    JSONObject offer = offers.getJSONObject(i);
                    // The setting is parsed with Boolean.parseBoolean, so only the string "true"
                    // enables the filter; when it is enabled, each offer is flagged before its
                    // insert operations are built.
                    if (enabled) {
                        offer.put("is_filtered", true);
                    }
                    long id = offer.getLong("id");
                    offerIds.add(id);

                    // delete rows tied to this offer before re-inserting it
                    String idStr = String.valueOf(id);
                    operations.add(ContentProviderOperation.newDelete(StampoProvider.contentUri("k"))
                            .withSelection("a=?", new String[] { idStr }).build());
                    operations.add(ContentProviderOperation.newDelete(StampoProvider.contentUri("m"))
                            .withSelection("a=?", new String[] { idStr }).build());

                    // queue inserts for the offer
                    OperationBuilder.loadCard(context, operations, offer);
                    OperationBuilder.addOwnerRecord(operations, offer.getLong("id"),
                            OperationBuilder.Operation.INSERT);
                }
                // exit on cancel
                if (isCancelled()) {
                    unreadCount = 0;
                    return null;
                }
            }
            // unreadCount is only set when the key is present; otherwise it stays 0.
            if (response != null && response.has("total_unopened")) {
                unreadCount = response.getInt("total_unopened");
            }
            // This also runs with an empty list when the response has no offers.
            resolver.applyBatch("com.zenbetix.android.stampoprovider", operations);
            return null;
        } catch (StampoServer.ServerException | JSONException | RemoteException
                | OperationApplicationException e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception e) {
        notifyResult(e);
    }

    /**
     * When a callback exists, onSuccess is always called, even right after onError, with whatever
     * ids were collected before the failure.
     */
    protected void notifyResult(Exception e) {
        if (e != null) {
            if (callback != null) {
                callback.onError(e);
            }

            switch (1) {
                case 3:
                    Toast.makeText(contextRef.get(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }

        if (callback != null) {
            callback.onSuccess(offerIds, unreadCount);
        }
    }

    public interface OffersCallback {

        void onSuccess(List<Long> offerIds, int unreadCount);

        void onError(Exception e);
    }
}
