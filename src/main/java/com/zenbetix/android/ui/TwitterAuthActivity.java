/*
 * Signs the user in with Twitter by running OAuth in a full-screen WebView, then logs in to the
 * app's own server with the resulting token. onCreate builds a Twitter client from intent extras.
 * RequestTokenTask fetches the authorization URL and loads it. webClient catches the redirect to
 * the callback URL and hands its oauth_verifier to AccessTokenTask. loginWithToken then opens a
 * temporary session and runs TwitterLoginTask, whose result arrives in onSuccess or onError.
 * Server failures may retry as a new user. The twitter client, the task fields and the newUser
 * flag are shared state between these steps, all touched on the main thread except the network
 * calls.
 */
package com.zenbetix.android.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zenbetix.android.AnalyticsTracker;
import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.model.Profile;
import com.zenbetix.android.task.AuthTask;
import com.zenbetix.android.task.EmailPasswordUpdateTask;
import com.zenbetix.android.task.ErrorCallback;
import com.zenbetix.android.task.SocialLoginTask;
import com.zenbetix.android.ui.helper.ActionBarHelper;
import com.zenbetix.android.util.AppUtil;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterAuthActivity extends StampoBaseActivity
        implements SocialLoginTask.Callback, ErrorCallback {

    /**
     * After AccessTokenTask, this client also holds the access token, which onFailure reads back
     * when retrying as a new user.
     */
    private Twitter twitter;

    private WebView webView;
    /**
     * Any URL starting with this prefix is treated as the end of the OAuth flow.
     */
    private String callbackUrl;

    private int action;
    private boolean fromMoreFragment;
    private boolean newUser;
    /**
     * Chooses whether successes and failures are reported as sign-up events (true) or login events
     * (false).
     */
    private boolean legacyTracking;

    /**
     * Running tasks are kept so onBackPressed can cancel them. Each field is cleared when its task
     * reports back.
     */
    private AuthTask.TemporarySessionTask checkTask;
    private AuthTask.NativeAuthTask verifyTask;
    private SocialLoginTask.TwitterLoginTask loginTask;

    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
            // WebView reports progress from 0 to 100, but the window progress bar runs from 0 to
            // 10000. So 50 percent becomes 5000.
            setProgress(progress * 100);
        }
    };

    private WebViewClient webClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean override;
            // The callback page is never loaded. Its oauth_verifier query parameter starts the
            // token exchange instead, and returning true stops the WebView from navigating there.
            if (url != null && url.startsWith(callbackUrl)) {
                Uri uri = Uri.parse(url);
                final String verifier = uri.getQueryParameter("oauth_verifier");
                new AccessTokenTask().execute(verifier);
                override = true;
            } else {
                override = super.shouldOverrideUrlLoading(view, url);
            }
            return override;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Applies the same callback check when a page begins loading, so the verifier is also
            // caught on loads that do not pass through shouldOverrideUrlLoading.
            if (url != null && url.startsWith(callbackUrl)) {
                Uri uri = Uri.parse(url);
                final String verifier = uri.getQueryParameter("oauth_verifier");
                new AccessTokenTask().execute(verifier);
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result starts as canceled, so every early finish() in this flow reports
        // cancellation.
        setResult(RESULT_CANCELED);
        // Window features must be requested before setContentView further down.
        supportRequestWindowFeature(Window.FEATURE_PROGRESS);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        getSupportActionBar().hide();

        // Set up a WebView for our authorization process
        webView = new WebView(this);

        // Password saving is turned off only on API 18 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // disable saving passwords
            webView.getSettings().setSavePassword(false);
        }

        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webClient);
        setContentView(webView);

        // Start the authorization process
        Intent intent = getIntent();
        // All three extras are required: the callback URL prefix and the consumer key and secret
        // for the Twitter app.
        callbackUrl = intent.getStringExtra("callback");
        String consumerKey = intent.getStringExtra("consumer_key");
        String consumerSecret = intent.getStringExtra("consumer_secret");

        if (callbackUrl == null || consumerKey == null || consumerSecret == null) {
            setResult(RESULT_CANCELED);
            finish();
        }

        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setUseSSL(true);
        cb.setOAuthConsumerKey(consumerKey);
        cb.setOAuthConsumerSecret(consumerSecret);

        twitter = new TwitterFactory(cb.build()).getInstance();
        // The request token is fetched on a worker thread. The authorization page loads when it
        // returns.
        new RequestTokenTask().execute();

        ActionBarHelper.setupActionBar(this, getSupportActionBar(), 4, 4);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().logTimedEventStart("TwitterAuthActivity");

        final Bundle args = getIntent().getExtras();
        if (args != null) {
            // The extras are read again on each resume. action defaults to 1 when absent.
            action = args.getInt("action", 1);
            fromMoreFragment = args.getBoolean("from_more_fragment", false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsTracker.getInstance().endTimedEvent("TwitterAuthActivity");
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes the activity. Any pending tasks are then cancelled with
        // interruption, and their fields are cleared.
        super.onBackPressed();

        if (checkTask != null) {
            checkTask.cancel(true);
            checkTask = null;
        }
        if (verifyTask != null) {
            verifyTask.cancel(true);
            verifyTask = null;
        }
        if (loginTask != null) {
            loginTask.cancel(true);
            loginTask = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 3 restarts the auth activity whatever the result code is.
            case 3:
                AppUtil.restartAuthActivity(this, fromMoreFragment);
                break;
        }
    }

    /**
     * If the user is logged in with a profile, the profile goes to EmailPasswordUpdateTask, whose
     * outcome comes back to onError3 or onFailure here. If logged in without a profile, the auth
     * activity restarts. If not logged in, the missing-profile screen opens.
     */
    private void startLogin(Profile profile, String type) {
        StampoApplication application = StampoApplication.getInstance(this);
        if (application.isLoggedIn()) {
            if (profile != null) {
                new EmailPasswordUpdateTask(this, this, profile)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                AppUtil.restartAuthActivity(this, fromMoreFragment);
            }
        } else {
            AppUtil.launchMissingProfile(this);
        }
    }

    @Override
    public void onError(Throwable e, String type) {
        AnalyticsTracker.getInstance().logEventWithPairs("login_failure", "type", type);
        if (newUser) {
            com.crashlytics.android.answers.Answers.getInstance().logLogin(
                    new com.crashlytics.android.answers.LoginEvent()
                            .putMethod("Twitter")
                            .putSuccess(false));
        } else {
            com.crashlytics.android.answers.Answers.getInstance().logLogin(
                    new com.crashlytics.android.answers.LoginEvent()
                            .putMethod("Twitter")
                            .putSuccess(false));
        }

        Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onError3(int code) {
        verifyTask = null;

        if (legacyTracking) {
            if (newUser) {
                com.crashlytics.android.answers.Answers.getInstance().logSignUp(
                        new com.crashlytics.android.answers.SignUpEvent()
                                .putMethod("Twitter")
                                .putSuccess(true)
                                .putCustomAttribute("User Status", "New User"));
            } else {
                com.crashlytics.android.answers.Answers.getInstance().logSignUp(
                        new com.crashlytics.android.answers.SignUpEvent()
                                .putMethod("Twitter")
                                .putSuccess(true)
                                .putCustomAttribute("User Status", "Returning User"));
            }
        } else {
            if (newUser) {
                com.crashlytics.android.answers.Answers.getInstance().logLogin(
                        new com.crashlytics.android.answers.LoginEvent()
                                .putMethod("Twitter")
                                .putSuccess(true)
                                .putCustomAttribute("User Status", "New User"));
            } else {
                com.crashlytics.android.answers.Answers.getInstance().logLogin(
                        new com.crashlytics.android.answers.LoginEvent()
                                .putMethod("Twitter")
                                .putSuccess(true)
                                .putCustomAttribute("User Status", "Returning User"));
            }
        }

        AppUtil.broadcastPrimaryAction(this);
        AppUtil.broadcastSecondaryAction(this);
        startLogin(null, "twitter");
    }

    @Override
    public void onSuccess(Profile profile, String type) {
        loginTask = null;
        if (newUser) {
            AnalyticsTracker.getInstance().logEventWithPairs("login_success",
                    "type", type, "user_status", "new_user");
            AnalyticsTracker.getInstance().logEventWithPairs("new_user", "type", type);

            if (legacyTracking) {
                com.crashlytics.android.answers.Answers.getInstance().logSignUp(
                        new com.crashlytics.android.answers.SignUpEvent()
                                .putMethod("Twitter")
                                .putSuccess(true)
                                .putCustomAttribute("User Status", "New User"));
            } else {
                com.crashlytics.android.answers.Answers.getInstance().logLogin(
                        new com.crashlytics.android.answers.LoginEvent()
                                .putMethod("Twitter")
                                .putSuccess(true)
                                .putCustomAttribute("User Status", "New User"));
            }
        } else {
            AnalyticsTracker.getInstance().logEventWithPairs("login_success",
                    "type", type, "user_status", "returning_user");
            AnalyticsTracker.getInstance().logEventWithPairs("returning_user", "type", type);

            if (legacyTracking) {
                com.crashlytics.android.answers.Answers.getInstance().logSignUp(
                        new com.crashlytics.android.answers.SignUpEvent()
                                .putMethod("Twitter")
                                .putSuccess(true)
                                .putCustomAttribute("User Status", "Returning User"));
            } else {
                com.crashlytics.android.answers.Answers.getInstance().logLogin(
                        new com.crashlytics.android.answers.LoginEvent()
                                .putMethod("Twitter")
                                .putSuccess(true)
                                .putCustomAttribute("User Status", "Returning User"));
            }
        }

        // Records a login attribution event, then hands the profile on.
        AppUtil.trackAppsFlyerEvent(getApplicationContext(), "af_login", "Twitter");

        startLogin(profile, type);
    }

    @Override
    public void onFailure(Exception e) {
        if (e instanceof StampoServer.ServerException) {
            action = 2;
            StampoApplication application = StampoApplication.getInstance(this);
            checkTask = new AuthTask.TemporarySessionTask(this, application.getGcmToken(),
                    new ErrorCallback() {

                        @Override
                        public void onError3(int code) {
                            checkTask = null;
                            // Here e is the outer method's exception, not a parameter of this
                            // callback.
                            if (((StampoServer.ServerException) e).getCode() == 3) {
                                newUser = true;
                                try {
                                    // The token and secret come from the access token the client
                                    // stored in AccessTokenTask. Any exception here is only
                                    // printed, and the activity stays open.
                                    final String token = twitter.getOAuthAccessToken().getToken();
                                    final String tokenSecret =
                                            twitter.getOAuthAccessToken().getTokenSecret();
                                    final long userId = twitter.getId();
                                    loginWithToken(token, tokenSecret, userId);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                Toast.makeText(TwitterAuthActivity.this, e.getLocalizedMessage(),
                                        Toast.LENGTH_SHORT).show();
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            if (legacyTracking) {
                                com.crashlytics.android.answers.Answers.getInstance().logSignUp(
                                        new com.crashlytics.android.answers.SignUpEvent()
                                                .putMethod("Twitter")
                                                .putSuccess(false));
                            } else {
                                com.crashlytics.android.answers.Answers.getInstance().logLogin(
                                        new com.crashlytics.android.answers.LoginEvent()
                                                .putMethod("Twitter")
                                                .putSuccess(false));
                            }
                            checkTask = null;
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
            checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Opens a temporary server session first, then starts TwitterLoginTask with this activity as
     * both context and callback. The login result then arrives in onSuccess or onError. If the
     * session fails, the activity closes as canceled.
     */
    private void loginWithToken(final String token, final String tokenSecret, final long userId) {

        StampoApplication application = StampoApplication.getInstance(this);
        AuthTask.TemporarySessionTask tokenTask = new AuthTask.TemporarySessionTask(
                this, application.getGcmToken(), new ErrorCallback() {

            @Override
            public void onError3(int code) {
                loginTask = new SocialLoginTask.TwitterLoginTask(
                        TwitterAuthActivity.this, TwitterAuthActivity.this, token, tokenSecret);
                loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void onFailure(Exception e) {
                if (legacyTracking) {
                    com.crashlytics.android.answers.Answers.getInstance().logSignUp(
                            new com.crashlytics.android.answers.SignUpEvent()
                                    .putMethod("Twitter")
                                    .putSuccess(false));
                } else {
                    com.crashlytics.android.answers.Answers.getInstance().logLogin(
                            new com.crashlytics.android.answers.LoginEvent()
                                    .putMethod("Twitter")
                                    .putSuccess(false));
                }
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        tokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * An inner class, so it can reach twitter and webView and close the activity.
     */
    public class RequestTokenTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchRequestToken(params);
        }

        @Override
        protected void onPostExecute(String url) {
            openAuthPage(url);
        }

        /**
         * Runs on the worker thread. A TwitterException is printed and yields null, which
         * openAuthPage treats as cancellation.
         */
        protected String fetchRequestToken(Void... params) {
            String url = null;
            try {
                RequestToken requestToken = twitter.getOAuthRequestToken();
                if (requestToken != null) {
                    url = requestToken.getAuthorizationURL();
                }
            } catch (TwitterException e) {
                e.printStackTrace();
            }
            return url;
        }

        protected void openAuthPage(String url) {
            super.onPostExecute(url);
            setProgressBarIndeterminateVisibility(false);
            // A null URL means no request token was obtained, so the activity closes as canceled.
            if (url != null) {
                webView.loadUrl(url);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    public class AccessTokenTask extends AsyncTask<String, Void, AccessToken> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected AccessToken doInBackground(String... args) {
            return fetchAccessToken(args);
        }

        @Override
        protected void onPostExecute(AccessToken accessToken) {
            handleAccessToken(accessToken);
        }

        /**
         * Runs on the worker thread. args[0] is the verifier from the callback URL and may be null
         * if the parameter was absent. If the exchange fails, the result is set, the activity
         * finishes, and null is returned.
         */
        protected AccessToken fetchAccessToken(String... args) {
            AccessToken accessToken = null;
            if (args != null) {
                try {
                    accessToken = twitter.getOAuthAccessToken(args[0]);
                } catch (Exception e) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
            return accessToken;
        }

        protected void handleAccessToken(AccessToken accessToken) {
            super.onPostExecute(accessToken);
            setProgressBarIndeterminateVisibility(false);
            // A null token means no login is attempted. WebView cookies are cleared in both cases.
            if (accessToken != null) {
                final long userId = accessToken.getUserId();
                final String token = accessToken.getToken();
                final String tokenSecret = accessToken.getTokenSecret();
                loginWithToken(token, tokenSecret, userId);
            }
            CookieManager.getInstance().removeAllCookie();
        }
    }
}
