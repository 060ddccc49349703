/*
 * Adds or removes a piece of user data on the server in the background, then records the server's
 * reply in the local provider. The sync flag decides the call: addUserData with the app's current
 * coordinates, or removeUserData. doInBackground then reloads userData from the reply and applies
 * one batch of code details, plus a card-added flag and a feature entry when adding. onPostExecute
 * closes the progress dialog, starts an ActivityUploadTask after a successful add and reports to
 * the callback.
 */
package com.zenbetix.android.task;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;

import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.model.UserData;
import com.zenbetix.android.sync.OperationBuilder;
import com.zenbetix.android.ui.ProgressDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDataSaveTask extends AsyncTask<Void, Void, Exception> {
    private WeakReference<FragmentActivity> activityRef;
    private UserDataSaveTask.Callback callback;
    private UserData userData;
    private ProgressDialogFragment progressDialog = null;
    /**
     * true adds the data and marks the card added; false removes it.
     */
    private boolean sync;
    /**
     * Id passed to every OperationBuilder call in the batch.
     */
    private long userId;

    public UserDataSaveTask(FragmentActivity activity, long userId, UserData userData, boolean sync, UserDataSaveTask.Callback callback) {
        this.activityRef = new WeakReference<>(activity);
        this.callback = callback;
        this.userData = userData;
        this.userId = userId;
        this.sync = sync;
    }

    @Override
    protected void onPreExecute() {
        if (activityRef != null) {
            progressDialog = ProgressDialogFragment.newInstance();
            progressDialog.showDialog(activityRef.get().getSupportFragmentManager(), "dialog");
        }
    }

    protected Exception doInBackground(Void... unused) {
        Exception errorResult = null;
        FragmentActivity activity = activityRef.get();
        if (activity != null) {
            StampoServer server = StampoServer.getInstance(activityRef.get());
            try {
                JSONObject json;
                if (sync) { // sync user data
                    final StampoApplication app = StampoApplication.getInstance(activity);
                    json = server.addUserData(userData, app.getLatitude(), app.getLongitude());
                } else { // unsync user data
                    json = server.removeUserData(userData);
                }
                // Overwrites fields of the caller's userData object, which onSuccess later passes
                // back.
                userData.loadFromJson(json);
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                // store code details
                OperationBuilder.addCodeDetails(operations, userId, json);
                // if we register it, set card registered and log user data entry
                if (sync) {
                    OperationBuilder.setCardAdded(operations, userId, true);
                    OperationBuilder.addFeatureEntry(operations, userId, null, 2,
                            -1, OperationBuilder.Operation.INSERT);
                }
                // Code details and card changes are applied together in one batch.
                activityRef.get().getContentResolver().applyBatch("com.zenbetix.android.stampoprovider", operations);
            } catch (StampoServer.ServerException | JSONException | RemoteException | OperationApplicationException e) {
                errorResult = e;
            }
        } else {
            // A collected activity is reported as a ServerException with code 0, and no server
            // call is made.
            errorResult = new StampoServer.ServerException(0, null, null);
        }
        return errorResult;
    }

    @Override
    protected void onPostExecute(Exception e) {
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
        }
        if (callback != null) {
            if (e != null) {
                callback.onError(e);
            } else {
                // The upload starts only when a callback is set and the add succeeded, and it runs
                // before onSuccess.
                if (sync) {
                    new ActivityUploadTask(activityRef.get(), null).execute(new Void[0]);
                }
                callback.onSuccess(userData);
            }
        }
    }

    public interface Callback {
        public void onSuccess(UserData userData);

        public void onError(Exception e);
    }
}
