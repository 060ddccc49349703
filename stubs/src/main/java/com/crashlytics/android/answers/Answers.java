// Stand-in for com.crashlytics.android.answers.Answers (event analytics service, not available here): events go to the log only.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
    private static final String TAG = "Answers";

    /** The kit started with Fabric.with, or null before that. */
    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    public void logCustom(CustomEvent event) {
        Log.d(TAG, event.toString());
    }

    public void logLogin(LoginEvent event) {
        Log.d(TAG, event.toString());
    }

    public void logSignUp(SignUpEvent event) {
        Log.d(TAG, event.toString());
    }

    public void logSearch(SearchEvent event) {
        Log.d(TAG, event.toString());
    }

    public void logContentView(ContentViewEvent event) {
        Log.d(TAG, event.toString());
    }
}
