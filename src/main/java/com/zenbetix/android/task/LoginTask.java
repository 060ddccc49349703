/*
 * Runs a profile request on a background thread, chosen by mode flags set in the constructors: a
 * password change, or otherwise a profile fetch whose fields are copied into SettingsStore and
 * StampoApplication. A progress dialog is shown in onPreExecute and dismissed in handleResult,
 * which reports to LoginCallback. On failure, handleError either clears the session and restarts
 * StampoActivity for an HTTP 401, or shows a toast for network errors.
 */
package com.zenbetix.android.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.zenbetix.android.R;
import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.model.Profile;
import com.zenbetix.android.ui.ProgressDialogFragment;
import com.zenbetix.android.ui.StampoActivity;
import com.zenbetix.android.util.SettingsStore;

import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<Void, Void, Exception> {
    private static final String TAG = com.zenbetix.android.task.LoginTask.class.getSimpleName();
    private final WeakReference<FragmentActivity> contextRef;
    private final LoginCallback callback;
    private boolean passwordChangeMode;
    private final String oldPassword;
    private final String newPassword;
    private boolean loginMode;
    private final String username;
    private final String password;

    private ProgressDialogFragment progressDialog;
    private Profile user;

    /**
     * passwordChangeMode comes from userChangePassword; when it is false, this task fetches the
     * profile and the passwords are not used.
     */
    public LoginTask(FragmentActivity fragment, String oldPassword, String newPassword, LoginCallback callback,
            boolean userChangePassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.contextRef = new WeakReference<>(fragment);
        this.callback = callback;
        this.passwordChangeMode = userChangePassword;
        this.loginMode = false;
        this.username = "";
        this.password = "";
    }

    /**
     * Leaves every mode false, so doInBackground takes the profile-fetch branch.
     */
    public LoginTask(FragmentActivity fragment, LoginCallback callback) {
        this.contextRef = new WeakReference<>(fragment);
        this.callback = callback;
        this.passwordChangeMode = false;
        this.loginMode = false;
        this.oldPassword = "";
        this.newPassword = "";
        this.username = "";
        this.password = "";
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialogFragment.newInstance();
        // The activity must still be reachable when execute is called, because the fragment
        // manager is taken from it here.
        progressDialog.showDialog(contextRef.get().getSupportFragmentManager(), "dialog");
    }

    @Override
    protected Exception doInBackground(Void... params) {
        StampoServer server = StampoServer.getInstance(contextRef.get());
        try {
            JSONObject response;
            if (loginMode) {
                response = server.verifyDigits(username, password);
                user = Profile.fromJson(response.getJSONObject("profile"));

                StampoApplication app = StampoApplication.getInstance(contextRef.get());
                app.saveVerificationSummary(user.getVerificationSummary());
                app.updateProfileComplete(user);
            } else if (passwordChangeMode) {
                // The result of changePassword is ignored, so user stays null. handleResult
                // therefore checks passwordChangeMode to report success.
                server.changePassword(oldPassword, newPassword);
            } else {
                response = server.getProfile();
                user = Profile.fromJson(response);

                // has_password is stored as the string "true" or "false" and is also kept on the
                // application object.
                SettingsStore.putValue(contextRef.get(),
                        "has_password", Boolean.toString(user.isHasPassword()));
                StampoApplication app = StampoApplication.getInstance(contextRef.get());
                app.setProfileEmail(user.getEmail());
                app.setGenderCountAndLimit(user.getChangeGenderCount(), user.getChangeGenderLimit());
                app.setHasPassword(user.isHasPassword());

                app.saveProfilePreferences(user.getActivity(), user.getMyCardsDeals(),
                        user.getStoresNearbyDeals());
                app.saveTermsAccepted(user.getNeedsOfDate(), user.getTermsOfUse());
                app.saveVerificationSummary(user.getVerificationSummary());
                app.updateProfileComplete(user);
            }
        } catch (StampoServer.ServerException | JSONException e) {
            return e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Exception e) {
        handleResult(e);
    }

    protected void handleResult(Exception e) {
        if (progressDialog != null) {
            // dismissAllowingStateLoss lets the dialog close even after the activity has saved its
            // state.
            progressDialog.dismissAllowingStateLoss();
        }

        // Without a callback, neither the callback nor handleError runs, so errors get no handling
        // at all.
        if (callback != null) {
            if (e != null) {
                callback.onFailure(e);
                handleError(e);
            } else if (user != null || passwordChangeMode) {
                callback.onSuccess(user);
            }
        }
    }

    private void handleError(Exception error) {
        if (contextRef.get() != null) {
            if (error instanceof StampoServer.ServerException) {
                StampoServer.ServerException e = (StampoServer.ServerException)error;
                // On a 401, the session is cleared and StampoActivity is started with the
                // forced-logout action. CLEAR_TOP together with SINGLE_TOP brings an existing
                // instance forward and removes the activities above it.
                if (e.getCode() == 401) {
                    StampoServer.getInstance().clearSession();

                    Intent i = new Intent(contextRef.get(), StampoActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    i.setAction(StampoActivity.FB_SESSION_EXPIRES_FORCE_LOGOUT_ACTION);

                    // set appropriate login status
                    StampoApplication app = StampoApplication.getInstance(contextRef.get());
                    // The login types are checked in this order and the first match sets
                    // login_status; if none match, the extra is not added.
                    if (app.isFacebookLogin()) {
                        i.putExtra("login_status", 2);
                    } else if (app.isGooglePlusLogin()) {
                        i.putExtra("login_status", 5);
                    } else if (app.isTwitterLogin()) {
                        i.putExtra("login_status", 4);
                    } else if (app.isEmailLogin()) {
                        i.putExtra("login_status", 3);
                    } else if (app.isFirebasePhoneLogin()) {
                        i.putExtra("login_status", 6);
                    }

                    i.putExtra("forced_logout_message", error.getLocalizedMessage());
                    contextRef.get().startActivity(i);
                    return;
                } else {
                    Throwable cause = e.getCause();
                    // For any other server error, a network toast is shown only when the cause is
                    // an unknown host or a socket failure; the early return skips the code that
                    // follows.
                    if (cause instanceof UnknownHostException || cause instanceof SocketException) {
                        Toast.makeText(contextRef.get(), contextRef.get()
                                .getString(R.string.error_network), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }

            switch (1) {
                case 3:
                    Toast.makeText(contextRef.get(), error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    public interface LoginCallback {
        void onSuccess(Profile response);

        void onFailure(Exception error);
    }
}
