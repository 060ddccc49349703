// Stand-in for the Facebook SDK's com.facebook.login.LoginManager (Facebook Login is not available here): the token of a login is system property stubs.facebook.token.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    /** The callback that answers the next login. */
    public synchronized void registerCallback(CallbackManager callbackManager,
            FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Answers the registered callback on the main thread: onSuccess with a 60-day token whose
     * value is system property stubs.facebook.token (it also becomes the current token), or
     * onCancel when the run supplies none, as when the person closes the login screen.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final String token = System.getProperty("stubs.facebook.token");
        final FacebookCallback<LoginResult> answer;
        synchronized (this) {
            answer = callback;
        }
        if (answer == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null) {
                    answer.onCancel();
                    return;
                }
                AccessToken accessToken = new AccessToken(token,
                        new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60)));
                AccessToken.setCurrentAccessToken(accessToken);
                answer.onSuccess(new LoginResult(accessToken));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
