// Stand-in for Google sign-in's GoogleAuthUtil: hands out only the token the run supplies.
package com.google.android.gms.auth;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /**
     * Signs nobody in by itself: the token comes from the system property stubs.google.token,
     * and without it (or without an account) the request fails as an unauthorised one does.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        String token = System.getProperty("stubs.google.token");
        if (TextUtils.isEmpty(accountName) || TextUtils.isEmpty(token)) {
            throw new GoogleAuthException("No Google token for account " + accountName);
        }
        return token;
    }
}
