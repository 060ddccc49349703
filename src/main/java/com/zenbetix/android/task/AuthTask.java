/*
 * Runs a server sign-in off the main thread and records the resulting session in the application.
 * Each nested subclass supplies requestAuth, which picks the server session call, and
 * applyAuthResult, which stores its own login status value. The shared doInBackground calls
 * requestAuth, copies any returned profile and the session code into StampoApplication, and then
 * calls applyAuthResult. onPreExecute may show a progress dialog that handleAuthResult later
 * dismisses, and a failed request with a 4xx server code resets the login state through
 * onCancelled.
 */
package com.zenbetix.android.task;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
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
 * The constructor is private, so only the nested subclasses can extend it. doInBackground returns
 * null on success or the caught exception on failure.
 */
public abstract class AuthTask extends AsyncTask<Void, Void, Exception> {

	/**
	 * Runs on the background thread. The returned object must contain a "code" string; a missing
	 * one surfaces as a JSONException result.
	 */
	protected abstract JSONObject requestAuth(StampoServer server)
			throws StampoServer.ServerException;

	/**
	 * Called last in doInBackground, after the session code is stored. profile is null when the
	 * response had no "profile" key.
	 */
	protected abstract void applyAuthResult(StampoServer server,
			StampoApplication application, Profile profile);

	private static final String TAG = AuthTask.class.getCanonicalName();

	/**
	 * Held weakly so a running task does not keep the screen alive, and get() returns null once
	 * the screen is collected. The three no-argument subclasses pass null from the start.
	 */
	private final WeakReference<FragmentActivity> activityRef;
	private final String token;
	private final ErrorCallback callback;
	/**
	 * Stays null when onPreExecute skips the dialog, which handleAuthResult checks before
	 * dismissing.
	 */
	private ProgressDialogFragment progressDialog;

	public static class TemporarySessionTask extends AuthTask {

		protected JSONObject requestAuth(StampoServer server)
				throws StampoServer.ServerException {
			return server.openTemporarySession(getToken());
		}

		protected void applyAuthResult(StampoServer server,
				StampoApplication application, Profile profile) {
			application.setLoginStatus(1);
		}

		/**
		 * The email argument becomes the token passed to openTemporarySession.
		 */
		public TemporarySessionTask(FragmentActivity activity, String email,
				ErrorCallback callback) {
			super(activity, email, callback);
		}
	}

	public static class NativeAuthTask extends AuthTask {

		protected JSONObject requestAuth(StampoServer server)
				throws StampoServer.ServerException {
			return server.openNativeSession(getToken(), accessToken, snsId);
		}

		protected void applyAuthResult(StampoServer server,
				StampoApplication application, Profile profile) {
			application.setLoginStatus(3);
		}

		private final String accessToken;
		private final String snsId;

		public NativeAuthTask(FragmentActivity activity, String token,
				String accessToken, String snsId, ErrorCallback callback) {
			super(activity, token, callback);
			this.accessToken = accessToken;
			this.snsId = snsId;
		}
	}

	public static class FacebookAuthTask extends AuthTask {

		private long userId;
		private String token2;

		protected JSONObject requestAuth(StampoServer server)
				throws StampoServer.ServerException {
			return server.openFacebookSession(getToken(),
	                token2, userId);
		}

		protected void applyAuthResult(StampoServer server,
				StampoApplication application, Profile profile) {
			application.setLoginStatus(2);
		}

		protected FacebookAuthTask() {
			super(null, null, null);
		}
	}
	
	public static class GplusAuthTask extends AuthTask {
		
		private String code;
		
		protected JSONObject requestAuth(StampoServer server)
				throws StampoServer.ServerException {
			return server.openGoogleSession(getToken(), code);
		}

		protected void applyAuthResult(StampoServer server,
				StampoApplication application, Profile profile) {
			application.setLoginStatus(5);
		}
		
		protected GplusAuthTask() {
			super(null, null, null);
		}
	}
	
	public static class TwitterAuthTask extends AuthTask {
		private String email;
		private String password;

		protected JSONObject requestAuth(StampoServer server)
				throws StampoServer.ServerException {
			return server.openTwitterSession(getToken(), email, password);
		}

		protected void applyAuthResult(StampoServer server,
				StampoApplication application, Profile profile) {
			application.setLoginStatus(4);
		}

		protected TwitterAuthTask() {
			super(null, null, null);
		}
	}

	private AuthTask(FragmentActivity activity, String token,
			ErrorCallback callback) {
		activityRef = new WeakReference<FragmentActivity>(activity);
		this.token = token;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		// No dialog is shown over the two sign-in activities checked here; every other activity
		// gets one.
		if (!(activityRef.get() instanceof FacebookAuthActivity) && !(activityRef.get() instanceof GplusAuthActivity)){
	        progressDialog = ProgressDialogFragment.newInstance();
			progressDialog.showDialog(activityRef.get().getSupportFragmentManager(),
					"dialog");
		}

	}

	@Override
	protected Exception doInBackground(Void... arg0) {
		try {
			StampoServer server = StampoServer.getInstance();
			StampoApplication application = StampoApplication
					.getInstance(activityRef.get());
			JSONObject result = requestAuth(server);
			Profile profile = null;
			// Profile fields are saved only when the response carries a profile. Otherwise the
			// earlier stored values stay as they are.
			if (result.has("profile")) {
				profile = Profile.fromJson(result.getJSONObject("profile"));
				application.saveProfile(profile.getBirthday(),
						profile.getAge(), profile.getGender(),
						profile.getActivity());
				application.saveTermsAccepted(profile.getNeedsOfDate(), profile.getTermsOfUse());
                application.setProfileEmail(profile.getEmail());
                application.setHasPassword(profile.isHasPassword());
                application.setGenderCountAndLimit(profile.getChangeGenderCount(),
                        profile.getChangeGenderLimit());
                application.saveVerificationSummary(profile.getVerificationSummary());
                application.updateProfileComplete(profile);
			} 
			// The code is stored before applyAuthResult, so the login status is set only after a
			// session code exists. getString throws JSONException when "code" is missing, and that
			// exception becomes the task result.
			application.setSessionCode(result.getString("code"));
            // Only the first six characters of the session code are used as the analytics user id.
            FlurryAgent.setUserId(result.get("code").toString().substring(0, 6));
            application.setShouldPromptEagerly(false);
			applyAuthResult(server, application, profile);
		} catch (StampoServer.ServerException e) {
			return e;
		} catch (JSONException e) {
			return e;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Exception e) {
		handleAuthResult(e);
	}

	/**
	 * Protected so callers can route a result through the same handling. The dialog is dismissed
	 * first on both outcomes. A failure calls onFailure, and a server code from 400 to 499 also
	 * shows the message and resets the session (401 / 100 is 4, while 500 / 100 is 5). On success
	 * the callback gets onError3(0).
	 */
	protected void handleAuthResult(Exception e) {
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
        }
		if (e != null) {
			if (callback != null) {
				callback.onFailure(e);
			}
			switch (1) {
				case Log.DEBUG:
					Toast.makeText(activityRef.get(), e.getLocalizedMessage(),
	                        Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
			if (e instanceof StampoServer.ServerException) {
				int code = ((StampoServer.ServerException) e).getCode();
				if (code / 100 == 4) {
                    Toast.makeText(activityRef.get(), e.getMessage(), Toast.LENGTH_LONG)
                            .show();
					// Called directly here rather than through cancel(), so it runs on the main
					// thread during result handling and clears the stored session.
					onCancelled();
				}
			}
		} else {
			if (callback != null) {
				callback.onError3(0);
			}
		}
	}

	/**
	 * Also reached by the framework after cancel(). It sets login status 0, clears the session
	 * held by StampoServer, and removes the saved "session_code" setting.
	 */
	@Override
	protected void onCancelled() {
		// user session is not valid. reset login type.
        StampoApplication application = StampoApplication
                .getInstance(activityRef.get());
		application.setLoginStatus(0);
        StampoServer.getInstance().clearSession();
        SettingsStore.removeValuesAsync(activityRef.get(), new String[] { "session_code" });
	}

	protected String getToken() {
		return token;
	}
}
