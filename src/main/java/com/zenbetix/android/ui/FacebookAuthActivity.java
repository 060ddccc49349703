package com.zenbetix.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zenbetix.android.AnalyticsTracker;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.model.Profile;
import com.zenbetix.android.task.EmailPasswordUpdateTask;
import com.zenbetix.android.task.ErrorCallback;
import com.zenbetix.android.task.auth.ProfileTask;
import com.zenbetix.android.task.TokenSignInTask;
import com.zenbetix.android.task.FacebookLoginTask;
import com.zenbetix.android.task.login.SocialLoginCallback;
import com.zenbetix.android.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the Facebook login and signs in to the server with the device token, then runs
 * FacebookLoginTask. A cancel or a Facebook error logs out and finishes with RESULT_CANCELED.
 */
public class FacebookAuthActivity extends StampoBaseActivity implements
		SocialLoginCallback, ErrorCallback {

	private boolean loginSucceeded;
	private TextView statusText;
	private CallbackManager callbackManager;
	
	private TokenSignInTask tokenTask;
    private ProfileTask profileTask;
	private FacebookLoginTask loginTask;
    private EmailPasswordUpdateTask userInfoTask;

	private boolean isNewUser;
    private int loginAction;
    private boolean fromMoreFragment;
    private boolean fromAuthFlow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth_sub);
		statusText = (TextView) findViewById(R.id.status_text);

		callbackManager = CallbackManager.Factory.create();

		// Results reach this callback only through callbackManager, which onActivityResult feeds.
		LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        onLoginResult((LoginResult) o);
                    }

                    @Override
                    public void onCancel() {
                        LoginManager.getInstance().logOut();
                        setResult(RESULT_CANCELED);
                        finish();
                    }

                    @Override
                    public void onError(FacebookException e) {
                        LoginManager.getInstance().logOut();
                        setResult(RESULT_CANCELED);
                        finish();
                    }

                    public void onLoginResult(LoginResult result) {
                        // After a success, later Facebook results do not start another login.
                        // onError and onFailure reset the flag.
                        if (!loginSucceeded) {
                            // only start the login request while no login has succeeded yet
                            Log.d("FACEBOOK", "onSuccess: " + result.getAccessToken().getExpires());
                            // The token is also saved in the application so onFailure can retry
                            // with it later.
                            AccessToken.setCurrentAccessToken(result.getAccessToken());
                            StampoApplication.getInstance(FacebookAuthActivity.this).saveFacebookToken(result.getAccessToken());
                            // The expiry is passed as epoch milliseconds.
                            requestFacebookLogin(result.getAccessToken().getToken(), result.getAccessToken().getExpires().getTime());
                        }
                    }
                });
		
		ActionBar actionBar = b();
		if (null != actionBar) {
			actionBar.c();
		}
		
		startFacebookLogin();
	}

	@Override
	public void onResume() {
		super.onResume();
        AnalyticsTracker.getInstance().logTimedEventStart("FacebookAuthActivity");
		// Extras are read on every resume. A missing "action" defaults to 1.
		Bundle extras = getIntent().getExtras();
		if (null != extras) {
            loginAction = extras.getInt("action", 1);
            fromMoreFragment = extras.getBoolean("from_more_fragment", false);
            fromAuthFlow = extras.getBoolean(AuthActivity.EXTRA_LOG_IN_STATUS, false);
		}
	}

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsTracker.getInstance().endTimedEvent("FacebookAuthActivity");
    }

    /**
     * Logs out of Facebook and cancels every running task. Each reference is cleared so a later
     * call finds nothing to cancel.
     */
    @Override
	public void onBackPressed() {
		super.onBackPressed();
		LoginManager.getInstance().logOut();
		if (null != tokenTask) {
			tokenTask.cancel(true);
			tokenTask = null;
		}
        if (null != profileTask) {
            profileTask.cancel(true);
            profileTask = null;
        }
		if (null != loginTask) {
			loginTask.cancel(true);
			loginTask = null;
		}
        if (null != userInfoTask) {
            userInfoTask.cancel(true);
            userInfoTask = null;
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Must be forwarded before the switch so the callback registered in onCreate receives the
		// login result.
		callbackManager.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Request code 3 restarts the auth activity. Any other cancelled result closes this
		// screen.
		case 3:
			statusText.setText(getResources().getString(R.string.loading_data));
			AppUtil.restartAuthActivity(this, fromMoreFragment);
			break;
		default:
			if (resultCode == RESULT_CANCELED) {
				finish();
			}
			break;
		}
	}

	/**
	 * callback when the login request is successful. continues with
	 * retrieving the user's information
	 * 
	 * @param profile
	 *            profile information returned from server
	 * @param loginType
	 *            type of login used
	 */
	@Override
	public void onSuccess(Profile profile, String loginType) {
		loginTask = null;
		if (isNewUser) {
            AnalyticsTracker.getInstance().logEventWithPairs("login_success", "type", loginType, "user_status", "new_user");
            AnalyticsTracker.getInstance().logEventWithPairs("new_user", "type", loginType);
			com.crashlytics.android.answers.Answers.getInstance().logLogin(new com.crashlytics.android.answers.LoginEvent().putMethod("Facebook").putSuccess(true).putCustomAttribute("User Status", "New User"));
		} else {
            AnalyticsTracker.getInstance().logEventWithPairs("login_success", "type", loginType, "user_status", "returning_user");
            AnalyticsTracker.getInstance().logEventWithPairs("returning_user", "type", loginType);
			com.crashlytics.android.answers.Answers.getInstance().logLogin(new com.crashlytics.android.answers.LoginEvent().putMethod("Facebook").putSuccess(true).putCustomAttribute("User Status", "Returning User"));
		}
        // Set before fetchUserInfo so that any further Facebook result is ignored from here on.
        loginSucceeded = true;
        AppUtil.trackAppsFlyerEvent(getApplicationContext(), "af_login", "Facebook");
		fetchUserInfo(profile, loginType);
	}

	/**
	 * callback when an error occurred while processing the request in the
	 * background
	 * 
	 * @param ex
	 *            error/exception encountered when executing the request
	 * @param loginType
	 *            type of login used
	 */
	@Override
	public void onError(Throwable ex, String loginType) {
        AnalyticsTracker.getInstance().logEventWithPairs("login_failure", "type", loginType);
		if (isNewUser) {
			com.crashlytics.android.answers.Answers.getInstance().logLogin(new com.crashlytics.android.answers.LoginEvent().putMethod("Facebook").putSuccess(false).putCustomAttribute("User Status", "New User"));
		} else {
			com.crashlytics.android.answers.Answers.getInstance().logLogin(new com.crashlytics.android.answers.LoginEvent().putMethod("Facebook").putSuccess(false).putCustomAttribute("User Status", "Returning User"));
		}
		Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_SHORT)
				.show();
		ex.printStackTrace();
		// Reset so that a later Facebook result can start a new login.
		loginSucceeded = false;
		LoginManager.getInstance().logOut();
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Clears both task references and broadcasts both actions. It then continues without a
	 * profile, which leads to restarting the auth activity.
	 */
	@Override
	public void onComplete(int resultCode) {
		tokenTask = null;
        profileTask = null;
        if (fromAuthFlow) {
            if (isNewUser) {
                com.crashlytics.android.answers.Answers.getInstance().logSignUp(new com.crashlytics.android.answers.SignUpEvent().putMethod("Facebook").putSuccess(true).putCustomAttribute("User Status", "New User"));
            } else {
                com.crashlytics.android.answers.Answers.getInstance().logSignUp(new com.crashlytics.android.answers.SignUpEvent().putMethod("Facebook").putSuccess(true).putCustomAttribute("User Status", "Returning User"));
            }
        } else {
            if (isNewUser) {
                com.crashlytics.android.answers.Answers.getInstance().logLogin(new com.crashlytics.android.answers.LoginEvent().putMethod("Facebook").putSuccess(true).putCustomAttribute("User Status", "New User"));
            } else {
                com.crashlytics.android.answers.Answers.getInstance().logLogin(new com.crashlytics.android.answers.LoginEvent().putMethod("Facebook").putSuccess(true).putCustomAttribute("User Status", "Returning User"));
            }
        }
        AppUtil.broadcastPrimaryAction(this);
        AppUtil.broadcastSecondaryAction(this);
        fetchUserInfo(null, "facebook");
    }

	@Override
	public void onFailure(final Exception ex) {
        // Only a ServerException starts a retry: token sign-in again, and only for error code 1
        // the user is marked new and the login repeats with the stored token. A failed retry shows
        // a toast when the code is not 0, and always finishes.
        if (ex instanceof StampoServer.ServerException) {
            loginAction = 2;
            loginSucceeded = false;
            final StampoApplication app = StampoApplication.getInstance(this);
            new TokenSignInTask(this, app.getGcmToken(),
                    new ErrorCallback() {
                        @Override
                        public void onComplete(int resultCode) {
                            if (((StampoServer.ServerException)ex).getCode() == 1) {
                                isNewUser = true;
                                requestFacebookLogin(app.getFacebookToken(),
                                        app.getFacebookTokenExpiry());
                            }
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            if (exception instanceof StampoServer.ServerException && ((StampoServer.ServerException)exception).getCode() != 0) {
                                AnalyticsTracker.getInstance().logEventWithPairs("login_failure", "type", "facebook");
                                com.crashlytics.android.answers.Answers.getInstance().logLogin(new com.crashlytics.android.answers.LoginEvent().putMethod("Facebook").putSuccess(false));
                                Toast.makeText(FacebookAuthActivity.this,
                                        exception.getLocalizedMessage(),
                                        Toast.LENGTH_SHORT).show();
                            }
                            finish();
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(this,
                    ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
	}

	/**
	 * The token sign-in always runs first; FacebookLoginTask starts only when it completes, and
	 * its result returns through onSuccess or onError. If sign-in fails, only analytics are sent
	 * and the screen stays open.
	 */
	private void requestFacebookLogin(final String token,
			final long tokenExpiry) {
		new TokenSignInTask(this,
				StampoApplication.getInstance(this).getGcmToken(),
				new ErrorCallback() {
					@Override
					public void onComplete(int resultCode) {
						loginTask = new FacebookLoginTask(
								FacebookAuthActivity.this,
								FacebookAuthActivity.this, token, tokenExpiry);
						loginTask
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}

					@Override
					public void onFailure(Exception exception) {
                        if (fromAuthFlow) {
                            com.crashlytics.android.answers.Answers.getInstance().logSignUp(new com.crashlytics.android.answers.SignUpEvent().putMethod("Facebook").putSuccess(false));
                        } else {
                            com.crashlytics.android.answers.Answers.getInstance().logLogin(new com.crashlytics.android.answers.LoginEvent().putMethod("Facebook").putSuccess(false));
                        }
					}
				}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

    public void startFacebookLogin() {
        List<String> permissionNeeds = new ArrayList<String>();
        permissionNeeds.add("public_profile");
        permissionNeeds.add("email");
        permissionNeeds.add("user_likes");
        permissionNeeds.add("user_birthday");
        permissionNeeds.add("user_friends");

        LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);
    }

    /**
     * Does nothing once the activity is finishing. An incomplete profile opens the missing-profile
     * screen. Otherwise a given profile is updated through EmailPasswordUpdateTask, while a null
     * profile restarts the auth activity.
     */
    private void fetchUserInfo(final Profile profile, final String loginType) {
        if (!isFinishing()) {
            // if user has not yet filled up profile, then ask for profile details before continuing
            if (!StampoApplication.getInstance(this).isProfileComplete()) {
                AppUtil.launchMissingProfile((Context) this);
            } else {
                // authentication successful, retrieve user's profile details
                if (profile != null) {
                    userInfoTask = new EmailPasswordUpdateTask(this, this, profile);
                    userInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // The status text is posted to the UI thread because this method can be
                    // reached from task callbacks.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            statusText.setText(getResources().getString(R.string.loading_data));
                        }
                    });
                    AppUtil.restartAuthActivity(FacebookAuthActivity.this, fromMoreFragment);
                }
            }
        }
    }
}
