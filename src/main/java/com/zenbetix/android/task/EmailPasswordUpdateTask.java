/*
 * Sends an edited profile to the server on a background thread and stores the profile the server
 * returns in the application state. onPreExecute shows a progress dialog, and doInBackground makes
 * the network call and does the saving. onPostExecute hands any caught exception to showResult,
 * which dismisses the dialog and reports the outcome through the callback. A null result means
 * success.
 */
package com.zenbetix.android.task;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.model.Profile;
import com.zenbetix.android.ui.ProgressDialogFragment;

import java.lang.ref.WeakReference;

import org.json.JSONException;

public class EmailPasswordUpdateTask extends AsyncTask<Void, Void, Exception> {

  private static final String TAG = EmailPasswordUpdateTask.class.getSimpleName();

  private ProgressDialogFragment progressDialog;

  private final WeakReference<FragmentActivity> activityRef;
  private final ErrorCallback callback;
  private final Profile profile;

  public EmailPasswordUpdateTask(FragmentActivity activity, ErrorCallback c,
      Profile profile) {

    this.activityRef = new WeakReference<FragmentActivity>(activity);
    this.callback = c;
    this.profile = profile;
  }

  @Override
  protected void onPreExecute() {

    // The activity is held weakly, so the dialog is only shown if the activity has not already
    // been collected.
    FragmentActivity activity = activityRef.get();
    if (activity != null) {
      progressDialog = ProgressDialogFragment.newInstance();
      progressDialog.showDialog(activity.getSupportFragmentManager(), "dialog");
    }
  }

  @Override
  protected Exception doInBackground(Void... params) {

    Exception result = null;
    try {
      // Every save below uses the profile parsed from the server's reply, not the one passed in,
      // so local state matches the server's copy.
      Profile result2 = Profile.fromJson(StampoServer.getInstance().updateProfile(profile));

      // Save Profile
      StampoApplication app = StampoApplication.getInstance(activityRef.get());
      app.setProfileEmail(result2.getEmail());
      app.saveProfile(result2.getBirthday(), result2.getAge(), result2.getGender(),
          result2.getActivity());
      app.saveProfilePreferences(result2.getActivity(), result2.getMyCardsDeals(),
          result2.getStoresNearbyDeals());
      app.saveTermsAccepted(result2.getNeedsOfDate(), result2.getTermsOfUse());
      app.saveVerificationSummary(result2.getVerificationSummary());
      app.setGenderCountAndLimit(result2.getChangeGenderCount(), result2.getChangeGenderLimit());
      app.setShouldPromptEagerly(false);
      app.updateProfileComplete(result2);
    } catch (StampoServer.ServerException | JSONException e) {
      // Only server and JSON errors are caught and returned as the result; any other exception
      // thrown here is not turned into a result.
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
        // Integer division picks out the 4xx range: a code of 404 gives 4 and is shown to the
        // user, while 500 gives 5 and is not.
        if (((StampoServer.ServerException) error).getCode() / 100 == 4) {
          // show client errors to the user
          Toast.makeText(activityRef.get(), error.getMessage(), Toast.LENGTH_LONG).show();
        }
      }
    } else {
      if (callback != null) {
        // On success the callback's onError3 is called with 1; onFailure is only used for errors.
        callback.onError3(1);
      }
    }
  }
}
