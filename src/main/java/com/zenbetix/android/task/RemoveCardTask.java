/*
 * Removes a card on the server, then mirrors the removal in the local content provider while a
 * progress dialog is shown. doInBackground calls removeProgram and updates the local rows only if
 * that call does not throw. showResult then dismisses the dialog. On error it reports the failure
 * and writes a local batch for the card; on success it launches the missing-profile flow and
 * notifies the callback.
 */
package com.zenbetix.android.task;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.sync.OperationBuilder;
import com.zenbetix.android.ui.ProgressDialogFragment;
import com.zenbetix.android.util.AppUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RemoveCardTask extends AsyncTask<Void, Void, Exception> {

  private static final String TAG = RemoveCardTask.class.getSimpleName();

  private final WeakReference<FragmentActivity> activityRef;
  private ProgressDialogFragment progressDialog;

  private final long cardId;
  private final ErrorCallback callback;

  public RemoveCardTask(FragmentActivity activity, long cardId, ErrorCallback c) {

    this.activityRef = new WeakReference<FragmentActivity>(activity);
    this.cardId = cardId;
    this.callback = c;
  }

  @Override
  protected void onPreExecute() {

    progressDialog = ProgressDialogFragment.newInstance();
    progressDialog.showDialog(activityRef.get().getSupportFragmentManager(), "dialog");
  }

  @Override
  protected Exception doInBackground(Void... params) {
    Exception result;
    try {
      // A ServerException here skips the local update below, so the provider is only changed once
      // the server call has returned normally.
      StampoServer.getInstance(activityRef.get()).removeProgram(cardId);
      result = null;
      ContentValues values = new ContentValues();
      values.put("h", false);
      values.put("q", -1);
      // Sets h to false and q to -1 on every row under contentUri("a") whose b column equals the
      // card id.
      activityRef.get().getContentResolver().update(StampoProvider.contentUri("a"),
          values, "b = ?", new String[] {
              Long.toString(cardId)
          });
    } catch (StampoServer.ServerException e) {
      // problem removing card, notify user
      result = e;
    }

    return result;
  }

  @Override
  protected void onPostExecute(Exception result) {
    showResult(result);
  }

  protected void showResult(Exception error) {

    if (progressDialog != null) {
      progressDialog.dismissAllowingStateLoss();
    }

    if (error != null) {
      if (callback != null) {
        callback.onFailure(error);
      }

      // debug toast, inactive at the built-in log level
      switch (1) {
        case 3:
          Toast.makeText(activityRef.get(), error.getLocalizedMessage(), Toast.LENGTH_SHORT)
          .show();
          break;
        default:
          break;
      }

      if (error instanceof StampoServer.ServerException) {
        // Dividing by 100 keeps only 4xx codes: 403 gives 4 and is toasted, while 503 gives 5 and
        // is not.
        if (((StampoServer.ServerException) error).getCode() / 100 == 4) {
          // show client errors to the user
          Toast.makeText(activityRef.get(), error.getMessage(), Toast.LENGTH_LONG).show();
        }
      }

      // restore the card locally after a failure
      if (cardId > 0) {
        // Runs only for a positive card id; the operations collected here are applied together as
        // one batch below.
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        StampoApplication app = StampoApplication.getInstance(activityRef.get());
        // With no application instance there is no session info to get a location from, so the
        // entry is added with a null location instead.
        if (app != null) {
          OperationBuilder.addFeatureEntry(
              operations, cardId, AppUtil.getCurrentLocation(activityRef.get(),
                  app.getSessionInfo()), 4,
              -1, OperationBuilder.Operation.INSERT);
        } else {
          OperationBuilder.addFeatureEntry(
              operations, cardId, null, 4,
              -1, OperationBuilder.Operation.INSERT);
        }
        OperationBuilder.setCardAdded(operations, cardId, false);
        // Exceptions from applying the batch are caught and ignored, so a failed local write does
        // not change what the callback was told.
        try {
          activityRef.get().getContentResolver()
              .applyBatch("com.zenbetix.android.stampoprovider", operations);
        } catch (RemoteException | OperationApplicationException e1) {
        }
      }
    } else {
      // On success AppUtil.launchMissingProfile runs before the callback receives onError3(-1).
      AppUtil.launchMissingProfile(activityRef.get());
      if (callback != null) {
        callback.onError3(-1);
      }
    }
  }
}
