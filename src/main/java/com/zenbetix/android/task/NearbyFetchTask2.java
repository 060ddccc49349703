/*
 * Fetches one place's program data from the server for a location and radius, then writes it into
 * the app's content provider in a single batch. doInBackground returns null on success or the
 * caught exception on failure. On failure, showResult instead inserts a feature entry for the
 * place at the current location and marks its card as new. Every provider write needs the
 * activity, which is held weakly. If the activity has been collected, the fetch fails, and the
 * fallback batch is built but not applied.
 */
package com.zenbetix.android.task;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.sync.OperationBuilder;
import com.zenbetix.android.util.AppUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NearbyFetchTask2 extends AsyncTask<Void, Void, Exception> {

    private static final String TAG = NearbyFetchTask2.class.getSimpleName();
    /**
     * Weak so the task does not keep the activity alive; get() may return null by the time either
     * thread reads it.
     */
    private final WeakReference<Activity> activityRef;
    private final long placeId;
    private final double latitude;
    private final double longitude;
    private final int radius;

    public NearbyFetchTask2(Activity activity, long placeId, 
                           double latitude, double longitude, int radius) {
        activityRef = new WeakReference<Activity>(activity);
        this.placeId = placeId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }
 
    @Override
    protected Exception doInBackground(Void... args) {
        try {
            StampoServer server = activityRef != null ? StampoServer.getInstance(activityRef.get()) : StampoServer.getInstance(activityRef.get());
            JSONObject jsonObject = server.openProgram(placeId,
                    latitude, longitude, radius);
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            // The activity is needed both for loadCard and for its content resolver. Without it
            // the task reports a ServerException carrying "Context null", so showResult still runs
            // its fallback.
            if (activityRef != null && activityRef.get() != null) {
            	OperationBuilder.loadCard(activityRef.get(), operations, jsonObject);
            	// All operations built by loadCard are applied in one applyBatch call on the app's
            	// provider authority.
            	activityRef.get().getContentResolver().applyBatch("com.zenbetix.android.stampoprovider", operations);
            } else {
            	throw new StampoServer.ServerException("Context null");
            }
        } catch (StampoServer.ServerException e) {
            return e;
        } catch (JSONException e) {
            return e;
        } catch (RemoteException e) {
            return e;
        } catch (OperationApplicationException e) {
            return e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Exception e) {
        showResult(e);
    }

    /**
     * Does nothing on success. On failure the fallback uses the application context for its
     * resolver, and any error from that batch is ignored.
     */
    protected void showResult(Exception e) {
        if (e != null) {
            Activity activity = null;
            Context context = null;
            if (activityRef != null && activityRef.get() != null) {
                activity = activityRef.get();
                context = activity.getApplicationContext();
            }
            switch (1) {
            case Log.DEBUG:
                if (context != null) {
                    Toast.makeText(context, e.getLocalizedMessage(),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
            }
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            // application is null when the activity is gone, and then the feature entry gets null
            // in place of the current location.
            StampoApplication application = (activity != null) ? StampoApplication.getInstance(activity) : null;
            if (application != null) {
            	OperationBuilder.addFeatureEntry(operations, placeId, 
                        AppUtil.getCurrentLocation(activityRef.get(), application.getSessionInfo()),
                        1, radius, OperationBuilder.Operation.INSERT);
            } else {
            	OperationBuilder.addFeatureEntry(operations, placeId, null, 1, 
                        radius, OperationBuilder.Operation.INSERT);
            }
            // Added in both branches, after the feature entry, in the same batch.
            OperationBuilder.setCardNew(operations, placeId, true);
            
            try {
                if (context != null) {
                    context.getContentResolver().applyBatch("com.zenbetix.android.stampoprovider",
                            operations);
                }
            } catch (RemoteException e1) {
            } catch (OperationApplicationException e1) {
            }
        }
    }
}
