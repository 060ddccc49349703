/*
 * Makes the user re-confirm their identity before changing the account email or password. The
 * "action" extra picks the follow-up: 1 opens the email-change dialog, 2 opens the password-change
 * dialog, and any other value does nothing after verification. The embedded LoginFragment reports
 * typed credentials to onCredentials, which runs a LoginTask, while social sign-in results arrive
 * through onSuccess and onError. onEmailChanged and onPasswordChanged end the screen with
 * RESULT_OK.
 */
package com.zenbetix.android.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.zenbetix.android.AnalyticsTracker;
import com.zenbetix.android.R;
import com.zenbetix.android.model.Profile;
import com.zenbetix.android.task.LoginTask;
import com.zenbetix.android.task.SocialLoginTask;
import com.zenbetix.android.ui.helper.ActionBarHelper;

public class ChangeSettingVerificationActivity extends StampoBaseActivity implements SocialLoginTask.Callback, LoginFragment.LoginListener {

	private LoginFragment verifyFragment;
	private int action;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_setting_verification);
		Bundle extras = getIntent().getExtras();
		// getExtras must be non-null here. A missing "action" key reads as 0, so verification then
		// opens no dialog.
		action = extras.getInt("action");
		verifyFragment = LoginFragment.newInstance(extras.getString("email_address"));
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.verify_credentials_container, verifyFragment);
		// commitAllowingStateLoss avoids an exception if the state has already been saved when the
		// fragment is added.
		transaction.commitAllowingStateLoss();

        ActionBarHelper.setupActionBar(this, getSupportActionBar(), 4, 4);
        ActionBarHelper.setActionBarTitle(getSupportActionBar().getCustomView(), R.string.setting_header);

	}
		
	@Override
	protected void onResume() {
		super.onResume();
        // The timed analytics event runs from resume to pause, so each foreground period is
        // measured separately.
        AnalyticsTracker.getInstance().logTimedEventStart("ChangeSettingVerificationActivity");
        // The listener is set on every resume so the fragment reports credentials to this activity
        // instance.
        verifyFragment.setListener(this);
	}

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsTracker.getInstance().endTimedEvent("ChangeSettingVerificationActivity");
    }

    /**
     * Runs the server login on the thread pool. On success it shows the dialog matching action
     * over this screen; on failure it toasts the error and leaves the screen open for another
     * attempt.
     */
    @Override
	public void onCredentials(String email, String password) {
		// user has provided login credentials, let's do server validation

		// if action is changing email or password

        new LoginTask(ChangeSettingVerificationActivity.this, password, password,
                new LoginTask.LoginCallback() {
                    @Override
                    public void onSuccess(Profile profile) {
                        if (1 == action) {
                            ChangeEmailDialog.newInstance().show(getSupportFragmentManager(), "emailDialog");
                        } else if (2 == action) {
                            ChangePasswordFragment.newInstance().show(getSupportFragmentManager(), "passwordDialog");
                        }
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        Toast.makeText(ChangeSettingVerificationActivity.this, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                }, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

    @Override
    public void onSuccess(Profile profile, String loginType) {
        // if action is changing email or password

        if (1 == action) {
            ChangeEmailDialog.newInstance().show(getSupportFragmentManager(), "emailDialog");
        } else if (2 == action) {
            ChangePasswordFragment.newInstance().show(getSupportFragmentManager(), "passwordDialog");
        }
    }

    @Override
    public void onError(Throwable ex, String loginType) {
        Toast.makeText(ChangeSettingVerificationActivity.this, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reports success to the calling activity with RESULT_OK and closes this screen.
     */
    public void onEmailChanged() {
        setResult(RESULT_OK);
        finish();
    }


    public void onPasswordChanged() {
        setResult(RESULT_OK);
        finish();
    }
}
