/*
 * Signs the user in through one of several providers in the background and copies the returned
 * profile into the application object. Each nested subclass sets its provider code in its
 * constructor and supplies two hooks. requestProfile calls the matching server login, and
 * applyToApp stores provider-specific data and a login status. doInBackground runs requestProfile,
 * parses the profile object, saves the shared profile fields and then calls applyToApp.
 * onPostExecute closes the progress dialog and reports to the callback, while onCancelled resets
 * the login state and the session.
 */
package com.zenbetix.android.task;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.model.Profile;
import com.zenbetix.android.ui.FacebookAuthActivity;
import com.zenbetix.android.ui.GplusAuthActivity;
import com.zenbetix.android.ui.ProgressDialogFragment;
import com.zenbetix.android.util.SettingsStore;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task responsible for login using some social network (implemented by concrete subclasses).
 */
public abstract class SocialLoginTask extends AsyncTask<Void, Void, Exception> {
    /**
     * Weak so the task does not keep the activity alive; get() may return null at any step.
     */
    private final WeakReference<FragmentActivity> activityRef;
    private final Callback callback;
    /**
     * Set in doInBackground and read in onPostExecute; stays null if the request or parsing fails.
     */
    private Profile profile;
    private ProgressDialogFragment progressDialog;

    /**
     * Maps provider codes to the names passed to the callback; a code without an entry makes
     * SparseArray.get return null.
     */
    private static final SparseArray<String> PROVIDER_NAMES = new SparseArray<>();
    /**
     * Provider code of this task, set by the subclass constructor.
     */
    int provider = -1;

    static {
        PROVIDER_NAMES.put(-1, "unknown");
        PROVIDER_NAMES.put(1, "facebook");
        PROVIDER_NAMES.put(4, "gplus");
        PROVIDER_NAMES.put(3, "twitter");
        PROVIDER_NAMES.put(2, "native");
    }

    public SocialLoginTask(FragmentActivity activity, Callback callback) {
        this.activityRef = new WeakReference<>(activity);
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is skipped when the activity is gone or is one of the two auth activities.
        if (activityRef != null && activityRef.get() != null
                && !(activityRef.get() instanceof FacebookAuthActivity)
                && !(activityRef.get() instanceof GplusAuthActivity)) {
            progressDialog = ProgressDialogFragment.newInstance();
            progressDialog.showDialog(activityRef.get().getSupportFragmentManager(), "dialog");
        }
    }

    protected Exception doInBackground(Void... unused) {
        StampoServer server = StampoServer.getInstance(activityRef.get());
        try {
            // get server profile (varies depending on social network)
            JSONObject json = requestProfile(server);
            // The profile is parsed before the activity check, so it is set even when the task
            // then fails with "Activity null".
            this.profile = Profile.fromJson(json.getJSONObject("profile"));
            if (activityRef.get() == null) {
                throw new StampoServer.ServerException("Activity null");
            }
            // apply profile to application
            StampoApplication app = StampoApplication.getInstance(activityRef.get());
            app.saveVerificationSummary(profile.getVerificationSummary());
            app.saveProfile(profile.getBirthday(), profile.getAge(), profile.getGender(), profile.getActivity());
            app.saveTermsAccepted(profile.getNeedsOfDate(), profile.getTermsOfUse());
            app.updateProfileComplete(profile);
            app.setShouldPromptEagerly(false);
            app.setProfileEmail(profile.getEmail());
            app.setGenderCountAndLimit(profile.getChangeGenderCount(), profile.getChangeGenderLimit());
            app.setHasPassword(profile.isHasPassword());
            applyToApp(server, app);
        } catch (StampoServer.ServerException | JSONException e) {
            return e;
        }
        return null;
    }

    public static class FacebookLoginTask extends SocialLoginTask {
        private final String token;
        private final long facebookId;

        public FacebookLoginTask(FragmentActivity activity, Callback callback, String token, long facebookId) {
            super(activity, callback);
            this.token = token;
            this.facebookId = facebookId;
            // Provider codes and login statuses differ: Facebook uses provider 1 but login status
            // 2.
            provider = 1;
        }

        @Override
        protected JSONObject requestProfile(StampoServer server) throws StampoServer.ServerException  {
            return server.authenticateFacebook(token, facebookId);
        }

        @Override
        protected void applyToApp(StampoServer server, StampoApplication app) {
            app.setLoginStatus(2);
        }
    }

    public static class TwitterLoginTask extends SocialLoginTask {

        private final String token;
        private final String secret;

        public TwitterLoginTask(FragmentActivity activity, Callback callback, String token, String secret) {
            super(activity, callback);
            this.token = token;
            this.secret = secret;
            provider = 3;
        }

        @Override
        protected JSONObject requestProfile(StampoServer server) throws StampoServer.ServerException  {
            return server.authenticateTwitter(token, secret);
        }

        @Override
        protected void applyToApp(StampoServer server, StampoApplication app) {
            // Besides the login status, the token and secret are kept in the app.
            app.saveTwitterTokens(token, secret);
            app.setLoginStatus(4);
        }
    }

    public static class NativeLoginTask extends SocialLoginTask {

        private final String login;
        private final String password;

        public NativeLoginTask(FragmentActivity activity, Callback callback, String login, String password) {
            super(activity, callback);
            this.login = login;
            this.password = password;
            provider = 2;
        }

        @Override
        protected JSONObject requestProfile(StampoServer server) throws StampoServer.ServerException {
            return server.authenticateNative(login, password);
        }

        @Override
        protected void applyToApp(StampoServer server, StampoApplication app) {
            app.setLoginStatus(3);
        }
    }

    public static class TokenLoginTask extends SocialLoginTask {

        private final String token;

        public TokenLoginTask(FragmentActivity activity, Callback callback, String token) {
            super(activity, callback);
            this.token = token;
            // Code 5 has no entry in PROVIDER_NAMES, so errors from this task report a null
            // provider name.
            provider = 5;
        }

        @Override
        protected JSONObject requestProfile(StampoServer server) throws StampoServer.ServerException {
            return server.authenticateFirebase(token);
        }

        @Override
        protected void applyToApp(StampoServer server, StampoApplication app) {
            app.saveFirebasePhoneToken(token);
            app.setLoginStatus(6);
        }
    }

    public static class GplusLoginTask extends SocialLoginTask {

        private final String token;

        public GplusLoginTask(FragmentActivity activity, Callback callback, String token) {
            super(activity, callback);
            this.token = token;
            provider = 4;
        }

        @Override
        protected JSONObject requestProfile(StampoServer server) throws StampoServer.ServerException {
            return server.authenticateGoogle(token);
        }

        @Override
        protected void applyToApp(StampoServer server, StampoApplication app) {
            app.setLoginStatus(5);
        }
    }

    /**
     * Runs on the worker thread and returns the server reply whose profile key doInBackground
     * reads.
     */
    protected abstract JSONObject requestProfile(StampoServer server) throws StampoServer.ServerException;

    /**
     * Runs on the worker thread after all shared profile fields are saved.
     */
    protected abstract void applyToApp(StampoServer server, StampoApplication app);

    @Override
    protected void onPostExecute(Exception e) {
        // dismissAllowingStateLoss does not throw if the activity has already saved its state.
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
        }
        if (e != null) {
            // Errors report the provider of this task. Success uses the provider
            // code carried by the returned profile.
            callback.onError(e, PROVIDER_NAMES.get(provider));
        } else if (profile != null && callback != null) {
            // Success needs both a parsed profile and a non-null callback; otherwise nothing is
            // reported.
            callback.onSuccess(profile, PROVIDER_NAMES.get(profile.getSns()));
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancel, so the callback is not
     * notified; the session is reset only while the activity is still reachable.
     */
    @Override
    protected void onCancelled() {
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
        }
        // clear session
        if (activityRef != null && activityRef.get() != null) {
            StampoApplication.getInstance(activityRef.get()).setLoginStatus(0);
            StampoServer.getInstance().clearSession();
            SettingsStore.removeValuesAsync(activityRef.get(), new String[]{"session_code"});
        }
    }

    public interface Callback {
        public void onSuccess(Profile profile, String provider);
        public void onError(Throwable e, String provider);
    }
}
