/*
 * Sends the user's terms-of-service date to the server in the background and stores the profile it
 * returns in the application object. doInBackground parses the whole reply as a profile and saves
 * its fields, including the preferences. It then replaces the user field, which onPostExecute
 * hands to the callback on success.
 */
package com.zenbetix.android.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.model.Profile;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRefreshTask extends AsyncTask<Void, Void, Exception> {
    private WeakReference<Activity> activityRef;
    private UserRefreshTask.Callback callback;
    /**
     * Holds the input profile until a refresh succeeds, then the server's updated one; after a
     * failure it keeps the input.
     */
    private Profile user;

    public UserRefreshTask(Activity activity, Profile user, UserRefreshTask.Callback callback) {
        this.activityRef = new WeakReference<>(activity);
        this.callback = callback;
        this.user = user;
    }

    @Override
    protected void onPreExecute() {}

    protected Exception doInBackground(Void... unused) {
        try {
            StampoServer server = StampoServer.getInstance();
            StampoApplication stampApp = StampoApplication.getInstance(activityRef.get());
            JSONObject json = server.updateNeedsTosDate(user.getNeedsOfDate());
            // The reply itself is the profile, with no nested profile key.
            final Profile updatedProfile = Profile.fromJson(json);
            stampApp.setProfileEmail(updatedProfile.getEmail());
            stampApp.saveVerificationSummary(updatedProfile.getVerificationSummary());
            stampApp.saveTermsAccepted(updatedProfile.getNeedsOfDate(), updatedProfile.getTermsOfUse());
            stampApp.saveProfile(updatedProfile.getBirthday(), updatedProfile.getAge(), updatedProfile.getGender(), updatedProfile.getActivity());
            stampApp.saveProfilePreferences(updatedProfile.getActivity(), updatedProfile.getMyCardsDeals(), updatedProfile.getStoresNearbyDeals());
            stampApp.setGenderCountAndLimit(updatedProfile.getChangeGenderCount(), updatedProfile.getChangeGenderLimit());
            stampApp.setShouldPromptEagerly(false);
            stampApp.updateProfileComplete(updatedProfile);
            // Replaced only after every save above has succeeded, so a failure leaves the original
            // profile.
            user = updatedProfile;
        } catch (StampoServer.ServerException | JSONException e) {
            return e;
        }
        return null;
    }

    // update profile in UI:
    @Override
    protected void onPostExecute(Exception e) {
        super.onPostExecute(e);
        // Either callback call is skipped when no callback was set.
        if (e == null) {
            if (callback != null) {
                callback.onSuccess(user);
            }
        } else {
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    public interface Callback {
        public void onSuccess(Profile user);

        public void onError(Exception e);
    }
}
