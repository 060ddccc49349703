/*
 * Signs a user in by phone number with Firebase, then trades the resulting Firebase ID token for a
 * server login. A number entered in PhoneNumberFragment starts verifyPhoneNumber; the SMS path
 * stores verificationId and shows PhoneCodeFragment, while automatic verification signs in
 * directly. Both paths reach signInListener, which fetches an ID token, runs TemporarySessionTask,
 * then TokenLoginTask with that token, and finally finishLogin. The shared auth field is set only
 * between onStart and onStop, and onCodeEntered depends on onCodeSent having stored verificationId
 * first.
 */
package com.zenbetix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.i18n.phonenumbers.Phonenumber;
import com.zenbetix.android.AnalyticsTracker;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.model.Profile;
import com.zenbetix.android.task.EmailPasswordUpdateTask;
import com.zenbetix.android.task.ErrorCallback;
import com.zenbetix.android.task.AuthTask.TemporarySessionTask;
import com.zenbetix.android.task.SocialLoginTask.Callback;
import com.zenbetix.android.task.SocialLoginTask.TokenLoginTask;
import com.zenbetix.android.util.AppUtil;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FirebasePhoneAuthActivity extends StampoBaseActivity implements PhoneNumberFragment.PhoneNumberListener,
        PhoneCodeFragment.CodeEntryListener {
    /**
     * Set in onPhoneNumberEntered; used to build the dialled string and passed to
     * PhoneCodeFragment once a code is sent.
     */
    private Phonenumber.PhoneNumber phoneNumber;
    private EmailPasswordUpdateTask registerTask;
    /**
     * Null until onCodeSent stores the id; onCodeEntered pairs it with the typed code to build the
     * credential.
     */
    private String verificationId;
    /**
     * The three task fields are kept so that onBackPressed can cancel whichever task is still
     * running.
     */
    private TemporarySessionTask profileTask;
    /**
     * Read from the launching intent in onResume and passed on when finishLogin restarts the auth
     * activity.
     */
    private boolean fromMoreFragment;
    private FirebaseAuth auth;
    private ProgressDialogFragment progressDialog;
    /**
     * Stored by tokenListener before fetchUserProfile runs; profileCallback later hands it to
     * TokenLoginTask.
     */
    private String idToken; // Firebase ID token
    private TokenLoginTask loginTask;
    /**
     * Callback for the EmailPasswordUpdateTask started in finishLogin; its onError3 records a
     * new-user login and routes to the missing-profile screen or restarts the auth activity,
     * always with false rather than fromMoreFragment.
     */
    private ErrorCallback newUserListener = new ErrorCallback() {

        @Override
        public void onError3(int error) {
            AnalyticsTracker.getInstance().logEventWithPairs("login_success",
                    "type", "FirebasePhone",
                    "user_status", "new_user");
            final com.crashlytics.android.answers.LoginEvent userEventBuilder = new com.crashlytics.android.answers.LoginEvent().putSuccess(true)
                    .putMethod("FirebasePhone");
            com.crashlytics.android.answers.Answers.getInstance().logLogin(userEventBuilder);

            StampoApplication app = StampoApplication.getInstance(FirebasePhoneAuthActivity.this);
            app.setLoginStatus(6);

            if (!app.isProfileComplete()) {
                // need missing information
                AppUtil.launchMissingProfile(FirebasePhoneAuthActivity.this);
            } else {
                AppUtil.restartAuthActivity(FirebasePhoneAuthActivity.this, false);
            }
        }

        @Override
        public void onFailure(Exception e) {
            Log.w("FirebasePhoneAuth", "Profile onError: ", e);

            // Any ServerException cancels and closes the activity, but only a non-zero code is
            // logged as a failure and shown. Other exceptions only show a toast and leave the
            // activity open.
            if (e instanceof StampoServer.ServerException) {
                final StampoServer.ServerException exception = (StampoServer.ServerException) e;
                if (exception.getCode() != 0)
                {
                    AnalyticsTracker.getInstance().logEventWithPairs("login_failure",
                            "type", "FirebasePhone");
                    final com.crashlytics.android.answers.LoginEvent userEventBuilder = new com.crashlytics.android.answers.LoginEvent().putMethod("FirebasePhone").putSuccess(false);
                    com.crashlytics.android.answers.Answers.getInstance().logLogin(userEventBuilder);

                    Toast.makeText(getApplicationContext(), exception.getLocalizedMessage(),
                            Toast.LENGTH_SHORT).show();
                }

                setResult(Activity.RESULT_CANCELED);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), e.getLocalizedMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Receives the TokenLoginTask result; onSuccess clears loginTask so that a later back press
     * has nothing to cancel.
     */
    private Callback loginCallback = new Callback() {

        @Override
        public void onSuccess(Profile profile, String type) {
            loginTask = null;

            // The analytics type comes from the task, while the Crashlytics method is fixed to
            // FirebasePhone.
            AnalyticsTracker.getInstance().logEventWithPairs("login_success", "type", type);
            final com.crashlytics.android.answers.LoginEvent userEventBuilder = new com.crashlytics.android.answers.LoginEvent().putMethod("FirebasePhone").putSuccess(true);
            com.crashlytics.android.answers.Answers.getInstance().logLogin(userEventBuilder);
            AppUtil.trackAppsFlyerEvent(getApplicationContext(), "af_login", "FirebasePhone");
            finishLogin(profile);
        }

        @Override
        public void onError(Throwable t, String type) {
            Log.w("FirebasePhoneAuth", "onAuthError: ", t);

            AnalyticsTracker.getInstance().logEventWithPairs("login_failure", "type", type);
            final com.crashlytics.android.answers.LoginEvent userEventBuilder = new com.crashlytics.android.answers.LoginEvent().putMethod("FirebasePhone").putSuccess(false);
            com.crashlytics.android.answers.Answers.getInstance().logLogin(userEventBuilder);
            Toast.makeText(getApplicationContext(),
                    t.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            // Signs out of Firebase before closing, so the phone sign-in does not outlive the
            // failed server login.
            FirebaseAuth.getInstance().signOut();
            setResult(Activity.RESULT_CANCELED);
            finish();

        }
    };
    /**
     * Callback for TemporarySessionTask; its onError3 starts the token login with the idToken
     * saved by tokenListener, and onFailure uses the same rules as newUserListener.
     */
    private ErrorCallback profileCallback = new ErrorCallback() {
        @Override
        public void onError3(int code) {
            loginTask = new TokenLoginTask(FirebasePhoneAuthActivity.this, loginCallback, idToken);
            loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onFailure(Exception e) {
            Log.w("FirebasePhoneAuth", "TemporaryTask onError: ", e);

            if (e instanceof StampoServer.ServerException) {
                final StampoServer.ServerException exception = (StampoServer.ServerException) e;
                if (exception.getCode() != 0)
                {
                    AnalyticsTracker.getInstance().logEventWithPairs("login_failure",
                            "type", "FirebasePhone");
                    final com.crashlytics.android.answers.LoginEvent userEventBuilder = new com.crashlytics.android.answers.LoginEvent().putMethod("FirebasePhone").putSuccess(false);
                    com.crashlytics.android.answers.Answers.getInstance().logLogin(userEventBuilder);

                    Toast.makeText(getApplicationContext(), exception.getLocalizedMessage(),
                            Toast.LENGTH_SHORT).show();
                }

                setResult(Activity.RESULT_CANCELED);
                finish();
            } else {
                Toast.makeText(getApplicationContext(), e.getLocalizedMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * An unsuccessful token task is ignored, so nothing further happens and the current screen
     * stays up.
     */
    private OnCompleteListener<GetTokenResult> tokenListener = new
            OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(Task<GetTokenResult> task) {
                    if (task.isSuccessful()) {
                        final String idToken = task.getResult().getToken();
                        // The local variable shadows the field, hence the qualified assignment.
                        FirebasePhoneAuthActivity.this.idToken = idToken;
                        fetchUserProfile();
                    }
                }
            };
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks =
            new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                // Runs when Firebase verifies the number without a typed code; it fills the code
                // screen if it is shown, closes the dialog if it is attached, and signs in
                // directly, skipping onCodeEntered.
                @Override
                public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
                    final PhoneCodeFragment codeFragment = (PhoneCodeFragment) getSupportFragmentManager()
                            .findFragmentByTag("PhoneVerification2Fragment");
                    if (codeFragment != null) {
                        codeFragment.setCode(phoneAuthCredential.getSmsCode());
                    }

                    if (progressDialog != null && progressDialog.isAdded()) {
                        progressDialog.dismissAllowingStateLoss();
                    }

                    // Uses auth, so this only works while the activity is between onStart and
                    // onStop.
                    auth.signInWithCredential(phoneAuthCredential).addOnCompleteListener(signInListener);
                }

                @Override
                public void onVerificationFailed(FirebaseException e) {
                    // Only the too-many-requests case gets a message; every failure closes the
                    // activity with RESULT_CANCELED.
                    if (e instanceof FirebaseTooManyRequestsException) {
                        Toast.makeText(getApplicationContext(), getString(R.string.fui_error_too_many_attempts),
                                Toast.LENGTH_SHORT).show();
                    }
                    progressDialog.dismissAllowingStateLoss();
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }

                @Override
                public void onCodeSent(String s, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                    progressDialog.dismissAllowingStateLoss();
                    // Stored before any code can be typed, which onCodeEntered relies on.
                    verificationId = s;
                    // The tag check stops a repeated onCodeSent from stacking a second code
                    // screen; the back stack entry lets back return to the number screen.
                    if (getSupportFragmentManager().findFragmentByTag("PhoneVerification2Fragment") == null) {
                        getSupportFragmentManager().beginTransaction().addToBackStack(null)
                                .setCustomAnimations(R.anim.entrer_from_right, R.anim.exit_to_left, R.anim.entrer_from_left, R.anim.exit_to_right)
                                .replace(R.id.fragment, PhoneCodeFragment.newInstance(phoneNumber), "PhoneVerification2Fragment").commit();
                    }
                }
            };
    private OnCompleteListener<AuthResult> signInListener =
            new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        // getIdToken(false) may return a cached token instead of forcing a
                        // refresh; the token continues to tokenListener.
                        task.getResult().getUser().getIdToken(false).addOnCompleteListener(tokenListener);
                    } else {
                        try {
                            // Rethrowing lets the catch clauses dispatch on the exception type.
                            // For example, ERROR_INVALID_VERIFICATION_CODE shows the
                            // incorrect-code text while the activity stays open for another try;
                            // any other exception type is only logged.
                            throw task.getException();
                        } catch (FirebaseAuthException e) {
                            String message;
                            switch (e.getErrorCode()) {
                                case "ERROR_SESSION_EXPIRED":
                                    message = getString(R.string.fui_error_session_expired);
                                    break;
                                case "ERROR_INVALID_VERIFICATION_CODE":
                                    message = getString(R.string.fui_incorrect_code_dialog_body);
                                    break;

                                default:
                                    message = getString(R.string.fui_general_error);
                                    break;
                            }
                            Log.w("FirebasePhoneAuth", message, e);
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                        } catch (FirebaseNetworkException e) {
                            final String message = getString(R.string.connection_pb_notif_message_no_conn);
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Log.e("FirebasePhoneAuth", e.getLocalizedMessage(), e);
                        }
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_fragment);
        // The number screen's tag is distinct from the one that onCodeSent and
        // onVerificationCompleted look up.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment, PhoneNumberFragment.newInstance(),
                "PhoneVerification1Fragment").commit();
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Created once and reused; each verification shows it, and the verification callbacks
        // dismiss it.
        progressDialog = ProgressDialogFragment.newInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reacquired on every start because onStop clears it.
        auth = FirebaseAuth.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().logTimedEventStart("FirebasePhoneAuthActivity");

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Defaults to false when the extra is absent. With no extras at all, the previous
                // value is kept.
                fromMoreFragment = bundle.getBoolean("from_more_fragment", false);
            }
        }
    }

    @Override
    protected void onPause() {
        // Closes the timed event opened in onResume.
        AnalyticsTracker.getInstance().endTimedEvent("FirebasePhoneAuthActivity");
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        auth = null;
    }

    @Override
    public void onBackPressed() {
        // super runs first, so this pops the code screen or finishes. Every back press, even one
        // that only returns to the number screen, also signs out and cancels tasks.
        super.onBackPressed();
        LoginManager.getInstance().logOut();
        if (auth != null) {
            auth.signOut();
        }

        if (progressDialog != null && progressDialog.isVisible()) {
            progressDialog.dismiss();
        }

        if (auth != null) {
            auth.signOut();
        }

        if (profileTask != null) {
            // cancel(true) may interrupt a running task's worker thread; nulling the field
            // prevents a second cancel.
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
    public void onPhoneNumberEntered(Phonenumber.PhoneNumber phoneNumber) {
        this.phoneNumber = phoneNumber;
        // Every number entry starts a fresh verification, which also shows the progress dialog.
        onProblem2Selected();
    }

    private void onProblem2Selected() {
        progressDialog.show(getSupportFragmentManager(), "dialog");
        // Builds "+" followed by the country code and national number. For example, 44 and
        // 7911123456 give "+447911123456". Locale.US keeps the digits ASCII.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(String.format(
                Locale.US, "+%d%d", phoneNumber.getCountryCode(),
                phoneNumber.getNationalNumber()),
                60, TimeUnit.SECONDS,
                this, verificationCallbacks);
    }

    @Override
    public void onProblem1Selected() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCodeEntered(String code) {
        // Uses the same signInListener as automatic verification, so both paths continue
        // identically after sign-in.
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        auth.signInWithCredential(credential).addOnCompleteListener(signInListener);
    }

    private void fetchUserProfile() {
        // The device's GCM token goes to the session task, and the result arrives in
        // profileCallback.
        profileTask = new TemporarySessionTask(this, StampoApplication.getInstance(this).getGcmToken(),
                profileCallback);
        profileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void finishLogin(Profile profile) {
        // Skips everything once the activity is finishing, for example after a back press.
        if (!isFinishing()) {
            // Three outcomes: an incomplete profile opens the missing-profile screen; a complete
            // one with a returned profile runs EmailPasswordUpdateTask, which routes again through
            // newUserListener; otherwise the auth activity restarts. Only the last branch finishes
            // this activity here.
            if (!StampoApplication.getInstance(this).isProfileComplete()) {
                // need missing information
                AppUtil.launchMissingProfile(this);
            } else if (profile != null) {
                registerTask = new EmailPasswordUpdateTask(this, newUserListener, profile);
                registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // Updates the dialog text before restarting, passing fromMoreFragment from the
                // intent.
                progressDialog.setProgress(R.string.loading_data);
                AppUtil.restartAuthActivity(this, fromMoreFragment);
                finish();
            }
        }
    }
}
