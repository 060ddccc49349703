/*
 * Fetches the pre-redeem check for an id on a background thread and delivers either the parsed
 * PreRedeemCheck or the error to a Listener on the main thread. Cancelling the task drops the
 * listener, so nothing is delivered.
 */
package com.zenbetix.android.task;

import android.os.AsyncTask;

import com.zenbetix.android.StampoServer;
import com.zenbetix.android.model.PreRedeemCheck;

import org.json.JSONObject;

public class RemoveConfirmDialog extends AsyncTask<Void, Void, Exception> {

  private final long id;

  public interface Listener {

    void onSuccess(PreRedeemCheck preRedeemCheck);

    void onFailure(Exception error);
  }

  private Listener listener;
  private PreRedeemCheck redeemCheck;

  public RemoveConfirmDialog(long id, Listener listener) {

    this.id = id;
    this.listener = listener;
  }

  @Override
  protected Exception doInBackground(Void... args) {

    StampoServer server = StampoServer.getInstance();
    Exception error = null;
    try {
      JSONObject oResp = server.preRedeemCheck(id);
      if (oResp != null) {
        redeemCheck = new PreRedeemCheck(oResp);
      } else {
        // A null response is turned into a ServerException, so the listener gets onFailure rather
        // than onSuccess with a null check.
        throw new StampoServer.ServerException("Null payload");
      }
    } catch (StampoServer.ServerException e) {
      error = e;
    }

    return error;
  }

  @Override
  protected void onCancelled() {
    // drop the listener
    this.listener = null;
  }

  @Override
  protected void onPostExecute(Exception error) {
    deliverResult(error);
  }

  protected void deliverResult(Exception error) {
    // Clearing the listener after delivery makes any later call do nothing, so each listener hears
    // at most one outcome.
    if (!isCancelled() && listener != null) {
      if (error == null) {
        // success!
        listener.onSuccess(redeemCheck);
      } else {
        listener.onFailure(error);
      }

      // remove listener reference
      listener = null;
    }
  }
}
