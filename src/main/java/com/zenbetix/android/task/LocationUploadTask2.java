/*
 * Uploads a location, together with the wifiAp field, to the server on a background thread and
 * returns any server error as the task's result.
 */
package com.zenbetix.android.task;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.zenbetix.android.StampoServer;
import com.zenbetix.android.model.WifiAp;

import java.lang.ref.WeakReference;

public class LocationUploadTask2 extends AsyncTask<Void, Void, Exception> {

  private static final String TAG = LocationUploadTask2.class.getSimpleName();

  private Location location;
  private WifiAp wifiAp;
  private WeakReference<Context> contextRef;

  public LocationUploadTask2(Context context, Location location) {

    this.location = location;
    this.contextRef = new WeakReference<Context>(context);
  }

  @Override
  protected Exception doInBackground(Void... args) {

    StampoServer server = StampoServer.getInstance(contextRef.get());
    Exception error = null;
    try {
      // send request to server to submit location
      server.sendLocation(location, wifiAp);
    } catch (StampoServer.ServerException e) {
      // Only ServerException is caught; it becomes the task result instead of propagating.
      error = e;
    }

    return error;
  }

  protected void onPostExecute(Exception error) {

    handleResult(error);
  }

  /**
   * Hook for the upload outcome, with null meaning success; here it passes the result on to
   * AsyncTask's own onPostExecute.
   */
  protected void handleResult(Exception error) {
    super.onPostExecute(error);
  }
}
