/*
 * LoginFragment reports the typed email and password to onCredentials. That method first opens a
 * temporary session and starts the native login from its onError3 callback. Each of the four
 * buttons instead starts a social sign-in activity that carries whether an in-app prompt opened
 * this screen. The native login reports through SocialLoginTask.Callback: onSuccess sets RESULT_OK
 * and goes on to AppUtil.launchMissingProfile or AppUtil.restartAuthActivity, and onError shows a
 * toast.
 */
package com.zenbetix.android.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenbetix.android.R;
import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.model.Profile;
import com.zenbetix.android.task.AuthTask;
import com.zenbetix.android.task.ErrorCallback;
import com.zenbetix.android.task.SocialLoginTask;
import com.zenbetix.android.util.AppUtil;

/**
 * Sign-in screen: the email and password form (LoginFragment) and the four social sign-in screens.
 * An "action" extra (1 from check-in, 2 from a screen that needs an account) marks an in-app
 * prompt, and "forced_logout_message" is shown above the form.
 */
public class AuthActivity extends StampoBaseActivity implements LoginFragment.LoginListener,
        SocialLoginTask.Callback, View.OnClickListener {

    /** Actions of the StampoActivity intent that AppUtil.restartAuthActivity sends after sign-in. */
    public static final String ACTION_AUTH_FROM_MORE_FRAGMENT = StampoApplication.packageName + ".action.AUTH_FROM_MORE_FRAGMENT";
    public static final String ACTION_AUTH_FROM_OTHER = StampoApplication.packageName + ".action.AUTH_FROM_OTHER";
    /** Boolean extra for the social screens: true when an in-app prompt opened this screen. */
    public static final String EXTRA_LOG_IN_STATUS = "log_in_status";

    private LoginFragment loginFragment;
    /**
     * 0 when the intent has no action extra, which marks a plain sign-in rather than an in-app
     * prompt.
     */
    private int action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        action = getIntent().getIntExtra("action", 0);
        String message = getIntent().getStringExtra("forced_logout_message");
        if (!TextUtils.isEmpty(message)) {
            TextView messageView = (TextView) findViewById(R.id.auth_message);
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }

        // After recreation the fragment manager restores the fragment, so it is looked up first;
        // adding it unconditionally would put a second form in the container.
        loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentById(R.id.auth_login_container);
        if (loginFragment == null) {
            loginFragment = LoginFragment.newInstance(null);
            getSupportFragmentManager().beginTransaction().add(R.id.auth_login_container, loginFragment).commit();
        }

        findViewById(R.id.auth_facebook).setOnClickListener(this);
        findViewById(R.id.auth_twitter).setOnClickListener(this);
        findViewById(R.id.auth_google).setOnClickListener(this);
        findViewById(R.id.auth_phone).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume so the fragment, new or restored, reports to the current activity
        // instance.
        loginFragment.setListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.auth_facebook:
                intent = new Intent(this, FacebookAuthActivity.class);
                break;
            case R.id.auth_twitter:
                // TwitterAuthActivity finishes at once without these three extras.
                intent = new Intent(this, TwitterAuthActivity.class);
                intent.putExtra("callback", getString(R.string.twitter_callback_url));
                intent.putExtra("consumer_key", getString(R.string.twitter_consumer_key));
                intent.putExtra("consumer_secret", getString(R.string.twitter_consumer_secret));
                break;
            case R.id.auth_google:
                intent = new Intent(this, GplusAuthActivity.class);
                break;
            case R.id.auth_phone:
                intent = new Intent(this, FirebasePhoneAuthActivity.class);
                break;
            default:
                // Any other view starts nothing.
                return;
        }
        // True for action 1 or 2, and false when the extra was absent.
        intent.putExtra(EXTRA_LOG_IN_STATUS, action != 0);
        startActivity(intent);
    }

    /**
     * Opens a temporary session first; the email login runs in it and stores login status 3.
     */
    @Override
    public void onCredentials(final String email, final String password) {
        // The native login starts only from onError3 of this callback; onFailure starts nothing,
        // so the form stays as it was. The app's GCM token goes with the session request.
        new AuthTask.TemporarySessionTask(this, StampoApplication.getInstance(this).getGcmToken(),
                new ErrorCallback() {
                    @Override
                    public void onError3(int code) {
                        // This activity is both the context and the callback, so the result
                        // arrives in onSuccess or onError below.
                        new SocialLoginTask.NativeLoginTask(AuthActivity.this, AuthActivity.this,
                                email, password).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // AuthTask shows the server's message for rejected requests.
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSuccess(Profile profile, String provider) {
        // Set before leaving so a caller that used startActivityForResult sees success.
        setResult(RESULT_OK);
        // Which screen follows depends only on isProfileComplete.
        if (!StampoApplication.getInstance(this).isProfileComplete()) {
            AppUtil.launchMissingProfile(this);
        } else {
            AppUtil.restartAuthActivity(this, false);
        }
    }

    @Override
    public void onError(Throwable e, String provider) {
        // The provider argument is not used; only the error's localized message is shown.
        Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
    }
}
