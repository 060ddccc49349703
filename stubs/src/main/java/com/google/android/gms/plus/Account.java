// Stand-in for Google+ sign-in's Account API (Plus.AccountApi).
package com.google.android.gms.plus;

import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Account {

    Account() {
    }

    /** The account the run signs in with: system property stubs.google.account, else none (null). */
    public String getAccountName(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient must be connected.");
        }
        String account = System.getProperty("stubs.google.account");
        return TextUtils.isEmpty(account) ? null : account;
    }

    /** The stand-in keeps no default account of its own: the next sign-in again uses the run's one. */
    public void clearDefaultAccount(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient must be connected.");
        }
    }
}
