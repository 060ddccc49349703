// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Auth is not available here): signs in only with a phone credential whose code matches the one PhoneAuthProvider sent.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // Any credential other than a phone one throws ClassCastException here, unlike Firebase,
        // which also signs in with other providers' credentials.
        PhoneAuthCredential phone = (PhoneAuthCredential) credential;
        String sentCode = PhoneAuthProvider.getInstance().sentCode(phone.verificationId);
        if (sentCode == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_VERIFICATION_ID",
                    "The verification ID used to create the phone auth credential is invalid."));
        }
        if (!sentCode.equals(phone.getSmsCode())) {
            return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_VERIFICATION_CODE",
                    "The sms verification code used to create the phone auth credential is invalid."));
        }
        final FirebaseUser user = new FirebaseUser();
        synchronized (this) {
            currentUser = user;
        }
        return Tasks.forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
