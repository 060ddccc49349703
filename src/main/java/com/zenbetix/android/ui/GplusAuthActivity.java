/*
 * Signs a user in through a GoogleApiClient set up with the Plus API, turning a connected client
 * into an OAuth token and then into a server session. A connection failure stores a resolution
 * intent. That intent is launched either by a 1000 ms delayed check in onCreate or at once when
 * signInProgress is 1, and onActivityResult reconnects when it returns. Once connected, a
 * background task fetches the token, asking for GET_ACCOUNTS first if needed. loadProfile then
 * opens a TemporarySessionTask followed by a GplusLoginTask, whose callbacks log analytics and
 * hand off to completeLogin. Back press clears the default account and cancels the tasks held in
 * fields.
 */
package com.zenbetix.android.ui;

import android.Manifest;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;
import com.zenbetix.android.AnalyticsTracker;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.model.Profile;
import com.zenbetix.android.task.EmailPasswordUpdateTask;
import com.zenbetix.android.task.ErrorCallback;
import com.zenbetix.android.task.AuthTask.TemporarySessionTask;
import com.zenbetix.android.task.SocialLoginTask;
import com.zenbetix.android.task.SocialLoginTask.GplusLoginTask;
import com.zenbetix.android.task.SocialLoginTask.TokenLoginTask;
import com.zenbetix.android.util.AppUtil;

import java.io.IOException;

/**
 * Activity to log in via Google Plus account.
 */
public class GplusAuthActivity extends StampoBaseActivity implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
        com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener, SocialLoginTask.Callback, ErrorCallback {

    /**
     * Read from the AuthActivity.EXTRA_LOG_IN_STATUS extra in onResume; it picks between sign-up
     * and login analytics events.
     */
    private boolean fromQrScan;
    /**
     * Set to true only in onFailure, when a ServerException with code 2 is handled; it picks the
     * "New User" or "Returning User" label in every analytics call.
     */
    private boolean newUser;

    private com.google.android.gms.common.api.GoogleApiClient apiClient;

    private TextView statusText;

    /**
     * Takes 0, 1 or 2. 2 is set just before the resolution intent is launched and makes
     * onConnectionFailed ignore results. 1 makes the next result launch its resolution at once. 0
     * only stores the intent.
     */
    private int signInProgress = 0;
    /**
     * Latest resolution from onConnectionFailed; it can be null when the result carries none, and
     * startResolution then does nothing.
     */
    private PendingIntent resolutionIntent;

    /**
     * Kept so onBackPressed can cancel the fetch; each startTokenTask call replaces it.
     */
    private AsyncTask<Void, Void, String> tokenTask;

    private GplusLoginTask registerTask;
    private TemporarySessionTask profileTask;
    private TokenLoginTask loginTask;

    /**
     * Stays 0 when the intent has no extras, because the default of 1 only applies inside the
     * extras branch; onFailure sets it to 2.
     */
    private int action;
    private boolean fromMoreFragment;

    /**
     * Once true, later UserRecoverableAuthExceptions launch no further recovery screen; nothing in
     * this class sets it back to false.
     */
    private boolean resolutionPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_sub);

        statusText = (TextView) findViewById(R.id.status_text);

        if (savedInstanceState != null) {
            // Restoring the state keeps a recreated activity in step; a saved 2 keeps
            // onConnectionFailed ignoring results until onActivityResult changes it.
            signInProgress = savedInstanceState.getInt("sign_in_progress", 0);
        }

        apiClient = buildApiClient();
        // The 1000 ms delay gives onConnectionFailed time to store resolutionIntent. If none has
        // arrived, state 1 makes the next result launch its resolution at once.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // If signInProgress is already 1 or 2 but no intent has arrived, startResolution
                // is still called and returns without doing anything.
                if (resolutionIntent == null && signInProgress == 0) {
                    signInProgress = 1;
                } else {
                    startResolution();
                }
            }
        }, 1000);

        getSupportActionBar().hide();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().logTimedEventStart("GplusAuthActivity");

        // Read on every resume, so a new intent set on the activity is seen; with no extras the
        // fields keep their earlier values.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            action = extras.getInt("action", 1);
            fromMoreFragment = extras.getBoolean("from_more_fragment", false);
            fromQrScan = extras.getBoolean(AuthActivity.EXTRA_LOG_IN_STATUS, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsTracker.getInstance().endTimedEvent("GplusAuthActivity");
    }

    @Override
    public void onStart() {
        super.onStart();

        // The connection result comes back through onConnected or onConnectionFailed.
        apiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A client that is still connecting is left alone here.
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    @Override
    public void onBackPressed() {
        // The cleanup below still runs after the super call returns.
        super.onBackPressed();

        if (apiClient != null && apiClient.isConnected()) {
            // Clearing the default account makes the next attempt ask which Google account to use
            // instead of reusing this one.
            com.google.android.gms.plus.Plus.AccountApi.clearDefaultAccount(apiClient);
        }
        // Disconnecting a client still mid-connect stops it from reporting back to this closing
        // activity.
        if (apiClient.isConnecting()) {
            apiClient.disconnect();
        }

        // cancel(true) interrupts the background work, and onPostExecute is not run for a
        // cancelled task, so no login step follows.
        if (tokenTask != null) {
            tokenTask.cancel(true);
            tokenTask = null;
        }
        if (profileTask != null) {
            profileTask.cancel(true);
            profileTask = null;
        }
        if (loginTask != null) {
            loginTask.cancel(true);
            loginTask = null;
        }
        if (registerTask != null) {
            registerTask.cancel(true);
            registerTask = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated activity does not relaunch a resolution that is already on screen.
        outState.putInt("sign_in_progress", signInProgress);
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // Code 0 comes from startResolution and code 1 from the recovery intent in fetchAuthToken;
        // code 3 is not launched in this class.
        switch (requestCode) {
        case 0:
            // OK moves to state 1, so a further connection failure launches its resolution at
            // once; anything else resets to 0 and finishes.
            if (responseCode == RESULT_OK) {
                signInProgress = 1;
            } else {
                signInProgress = 0;
                finish();
            }

            // Reconnecting after the resolution leads to onConnected, which starts a new token
            // fetch.
            if (!apiClient.isConnected()) {
                apiClient.connect();
            }
            break;

        case 1:
            if (!apiClient.isConnected()) {
                apiClient.connect();
            }
            // The reconnect happens first, so on success onConnected retries getToken with the
            // permission just granted.
            if (responseCode == RESULT_CANCELED) {
                signInProgress = 0;
                finish();
            }
            break;

        case 3:
            statusText.setText(getResources().getString(R.string.loading_data));
            AppUtil.restartAuthActivity(this, fromMoreFragment);
            break;

        default:
            if (!apiClient.isConnected()) {
                apiClient.connect();
            }
            break;
        }
    }

    /**
     * The scopes here must match the scope string passed to GoogleAuthUtil.getToken in
     * fetchAuthToken.
     */
    private com.google.android.gms.common.api.GoogleApiClient buildApiClient() {
        return new com.google.android.gms.common.api.GoogleApiClient.Builder(getApplicationContext())
                .addConnectionCallbacks((com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener) this)
                .addApi(com.google.android.gms.plus.Plus.API, new com.google.android.gms.plus.Plus.PlusOptions.Builder().build())
                .addScope(com.google.android.gms.plus.Plus.SCOPE_PLUS_LOGIN)
                .addScope(new Scope("https://www.googleapis.com/auth/plus.profile.emails.read"))
                .build();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Every connection, including a reconnect after onConnectionSuspended, starts a fresh
        // fetch and overwrites tokenTask.
        startTokenTask();
    }

    private void startTokenTask() {
        tokenTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                return fetchAuthToken();
            }

            @Override
            protected void onPostExecute(String token) {
                // A null or empty token means fetchAuthToken failed or asked for a permission or
                // recovery; the flow then resumes from onRequestPermissionsResult or
                // onActivityResult.
                if (!TextUtils.isEmpty(token)) {
                    signInProgress = 0;
                    loadProfile(token);
                }
            }
        };

        tokenTask.execute();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // While state 2 holds, a resolution screen is already showing, so new results are dropped
        // rather than launching a second one.
        if (signInProgress != 2) {
            resolutionIntent = result.getResolution();
            if (signInProgress == 1) {
                startResolution();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        apiClient.connect();
    }

    private void startResolution() {
        if (resolutionIntent != null) {
            try {
                // Set to 2 before launching so failures that arrive while the screen is up are
                // ignored; if sending fails, it falls back to 1 and reconnects, so the next
                // failure tries again.
                signInProgress = 2;
                // Request code 0 is handled by case 0 in onActivityResult.
                startIntentSenderForResult(resolutionIntent.getIntentSender(), 0, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                signInProgress = 1;
                apiClient.connect();
            }
        }
    }

    /**
     * Called from doInBackground. Returns null when apiClient.isConnected() is false, when the permission is
     * missing, or on any auth or I/O exception.
     */
    private String fetchAuthToken() {
        String token = null;
        if (apiClient.isConnected()) {
            try {

                // This runs on the background thread; requestPermissions returns at once, the
                // token stays null, and onRequestPermissionsResult with code 51 restarts the
                // fetch.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 51);
                } else {
                    String accountName = com.google.android.gms.plus.Plus.AccountApi.getAccountName(apiClient);
                    // GoogleAuthUtil expects an "oauth2:" prefix followed by space-separated
                    // scopes, here the same two scopes as in buildApiClient.
                    String scopes = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.profile.emails.read";
                    token = com.google.android.gms.auth.GoogleAuthUtil.getToken(this, accountName, scopes);
                }

            } catch (UserRecoverableAuthException e) {

                // The recovery screen comes back through request code 1 in onActivityResult.
                if (!resolutionPending) {
                    startActivityForResult(e.getIntent(), 1);
                    resolutionPending = true;
                }

            } catch (GoogleAuthException | IOException e) {
                // The toast and finish are posted to the UI thread because this method runs inside
                // doInBackground.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(GplusAuthActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        }
        return token;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 51 matches both requestPermissions calls; an empty grantResults array, as when the
        // request is interrupted, leads to no action.
        if (51 == requestCode) {
            if (grantResults.length > 0) {
                // A grant starts a new token task, which passes the permission check this time.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startTokenTask();
                } else if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS)) {
                    new android.support.v7.app.AlertDialog.Builder(this)
                            .setMessage(getString(R.string.permission_contact_message))
                            .setPositiveButton(getString(R.string.permission_contact_positive_button), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    android.support.v4.app.ActivityCompat.requestPermissions(GplusAuthActivity.this,
                                            new String[]{Manifest.permission.GET_ACCOUNTS}, 51);
                                }
                            })
                            .setNegativeButton(getString(R.string.permission_contact_negative_button), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                } else {
                    // A denial with no rationale allowed means the system will no longer prompt,
                    // so the only route offered is the app's settings page; the activity stays
                    // open while it is shown.
                    new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(getString(R.string.permission_contact_always_denied_title))
                            .setMessage(getString(R.string.permission_contact_always_denied_message))
                            .setPositiveButton(getString(R.string.permission_contact_always_denied_positive_button), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(getString(R.string.permission_contact_always_denied_negative_button), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Does nothing unless the server already holds a session. With an incomplete profile it opens
     * the missing-profile screen; with a profile from onSuccess it runs EmailPasswordUpdateTask;
     * with null it restarts the auth activity.
     */
    private void completeLogin(Profile profile, String loginType) {
        StampoServer server = StampoServer.getInstance();
        if (server.hasSession()) {
            // check if profile is complete
            StampoApplication app = StampoApplication.getInstance(this);
            if (!app.isProfileComplete()) {

                AppUtil.launchMissingProfile(this);

            } else if (profile != null) {
                new EmailPasswordUpdateTask(this, this, profile)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // runOnUiThread keeps the status text update on the UI thread, whichever thread
                // calls completeLogin.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusText.setText(getResources().getString(R.string.loading_data));
                    }
                });
                AppUtil.restartAuthActivity(this, fromMoreFragment);
            }
        }
    }

    @Override
    public void onError3(int code) {
        if (fromQrScan) {
            if (newUser) {
                com.crashlytics.android.answers.Answers.getInstance().logSignUp(new com.crashlytics.android.answers.SignUpEvent().putMethod("Google").putSuccess(true).putCustomAttribute("User Status", "New User"));
            } else {
                com.crashlytics.android.answers.Answers.getInstance().logSignUp(new com.crashlytics.android.answers.SignUpEvent().putMethod("Google").putSuccess(true).putCustomAttribute("User Status", "Returning User"));
            }
        } else {
            if (newUser) {
                com.crashlytics.android.answers.Answers.getInstance().logLogin(new com.crashlytics.android.answers.LoginEvent().putMethod("Google").putSuccess(true).putCustomAttribute("User Status", "New User"));
            } else {
                com.crashlytics.android.answers.Answers.getInstance().logLogin(new com.crashlytics.android.answers.LoginEvent().putMethod("Google").putSuccess(true).putCustomAttribute("User Status", "Returning User"));
            }
        }

        loginTask = null;

        AppUtil.broadcastPrimaryAction(this);
        AppUtil.broadcastSecondaryAction(this);
        completeLogin(null, "gplus");
    }

    @Override
    public void onFailure(final Exception exception) {

        // A ServerException opens a temporary session and, for code 2, marks a new user and
        // fetches the token again; any other exception is shown and ends the activity.
        if (exception instanceof StampoServer.ServerException) {
            action = 2;
            StampoApplication app = StampoApplication.getInstance(this);
            profileTask = new TemporarySessionTask(this, app.getGcmToken(), new ErrorCallback() {
                @Override
                public void onError3(int code) {
                    profileTask = null;
                    // Only code 2 continues the flow; for other codes the session callback does
                    // nothing further.
                    if (((StampoServer.ServerException) exception).getCode() == 2) {
                        newUser = true;
                        // Unlike startTokenTask, this fetch runs on the thread pool, leaves
                        // signInProgress unchanged and is not held in tokenTask.
                        new AsyncTask<Void, Void, String>() {
                            @Override
                            protected String doInBackground(Void... params) {
                                return fetchAuthToken();
                            }

                            @Override
                            protected void onPostExecute(String token) {
                                if (!TextUtils.isEmpty(token)) {
                                    loadProfile(token);
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                @Override
                public void onFailure(Exception failure) {
                    if (failure instanceof StampoServer.ServerException) {
                        final StampoServer.ServerException cause = (StampoServer.ServerException) failure;
                        // A code of 0 finishes without logging or a message; every other path
                        // through this callback also ends in finish.
                        if (cause.getCode() != 0) {
                            AnalyticsTracker.getInstance().logEventWithPairs(
                                    "login_failure", "type", "gplus");

                            if (fromQrScan) {
                                com.crashlytics.android.answers.Answers.getInstance().logSignUp(new com.crashlytics.android.answers.SignUpEvent().putMethod("Google").putSuccess(false));
                            } else {
                                com.crashlytics.android.answers.Answers.getInstance().logLogin(new com.crashlytics.android.answers.LoginEvent().putMethod("Google").putSuccess(false));
                            }

                            Toast.makeText(GplusAuthActivity.this,
                                    failure.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                    finish();
                }
            });
            profileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(this, exception.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onSuccess(Profile profile, String loginType) {

        // Clears the finished GplusLoginTask so onBackPressed has nothing left to cancel.
        registerTask = null;

        if (newUser) {
            AnalyticsTracker.getInstance().logEventWithPairs(
                    "login_success", "type", loginType, "user_status", "new_user");
            AnalyticsTracker.getInstance().logEventWithPairs(
                    "new_user", "type", loginType);

            com.crashlytics.android.answers.Answers.getInstance().logLogin(new com.crashlytics.android.answers.LoginEvent().putMethod("Google").putSuccess(true).putCustomAttribute("User Status", "New User"));
        } else {
            AnalyticsTracker.getInstance().logEventWithPairs(
                    "login_success", "type", loginType, "user_status", "returning_user");
            AnalyticsTracker.getInstance().logEventWithPairs(
                    "returning_user", "type", loginType);

            com.crashlytics.android.answers.Answers.getInstance().logLogin(new com.crashlytics.android.answers.LoginEvent().putMethod("Google").putSuccess(true).putCustomAttribute("User Status", "Returning User"));
        }
        // The AppsFlyer login event is sent for both new and returning users.
        AppUtil.trackAppsFlyerEvent(getApplicationContext(), "af_login", "Google");

        completeLogin(profile, loginType);
    }

    @Override
    public void onError(Throwable throwable, String loginType) {
        AnalyticsTracker.getInstance().logEventWithPairs(
                "login_failure", "type", loginType);
        if (newUser) {
            com.crashlytics.android.answers.Answers.getInstance().logLogin(new com.crashlytics.android.answers.LoginEvent().putMethod("Google").putSuccess(false));
        } else {
            com.crashlytics.android.answers.Answers.getInstance().logLogin(new com.crashlytics.android.answers.LoginEvent().putMethod("Google").putSuccess(false));
        }

        Toast.makeText(this,
                throwable.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        throwable.printStackTrace();

        // The default account is cleared so a retry asks for an account again, and RESULT_CANCELED
        // tells the caller the sign-in failed.
        if (apiClient != null && apiClient.isConnected()) {
            com.google.android.gms.plus.Plus.AccountApi.clearDefaultAccount(apiClient);
        }

        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * GplusLoginTask starts only after TokenSignInTask completes. On failure analytics fire and
     * the activity finishes; the task itself shows a rejected request's message.
     */
    private void loadProfile(final String token) {
        new TemporarySessionTask(this, StampoApplication.getInstance(this).getGcmToken(), new ErrorCallback() {
            @Override
            public void onError3(int code) {
                // Only this login task is held in a field; the TemporarySessionTask that leads to
                // it cannot be cancelled from onBackPressed.
                registerTask = new GplusLoginTask(
                        GplusAuthActivity.this, GplusAuthActivity.this, token);

                registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void onFailure(Exception exception) {
                // A failed temporary session is logged as a failed sign-up or login, depending on
                // fromQrScan.
                if (fromQrScan) {
                    com.crashlytics.android.answers.Answers.getInstance().logSignUp(new com.crashlytics.android.answers.SignUpEvent().putMethod("Google").putSuccess(false));
                } else {
                    com.crashlytics.android.answers.Answers.getInstance().logLogin(new com.crashlytics.android.answers.LoginEvent().putMethod("Google").putSuccess(false));
                }
                finish();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
