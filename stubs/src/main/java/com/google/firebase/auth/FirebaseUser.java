// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Auth is not available here).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseNetworkException;

public class FirebaseUser {
    FirebaseUser() {
    }

    /**
     * The ID token is the one the run supplies in system property stubs.firebase.token; without
     * it the token service cannot be reached.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        String token = System.getProperty("stubs.firebase.token");
        if (token == null) {
            return Tasks.forException(new FirebaseNetworkException(PhoneAuthProvider.NETWORK_ERROR));
        }
        return Tasks.forResult(new GetTokenResult(token));
    }
}
