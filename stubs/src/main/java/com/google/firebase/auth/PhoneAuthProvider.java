// Stand-in for com.google.firebase.auth.PhoneAuthProvider (Firebase Auth is not available here): the SMS code it "sends" is system property stubs.firebase.code.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseNetworkException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    static final String NETWORK_ERROR =
            "A network error (such as timeout, interrupted connection or unreachable host) has occurred.";
    private static final PhoneAuthProvider instance = new PhoneAuthProvider();

    // verification id -> the code sent with it
    private final Map<String, String> verifications = new HashMap<>();
    private int sent;

    public static PhoneAuthProvider getInstance() {
        return instance;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /**
     * "Sends" the code given in system property stubs.firebase.code to the number and answers
     * onCodeSent with a new verification id on the main thread; without the property the SMS
     * service cannot be reached and onVerificationFailed gets a FirebaseNetworkException.
     */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit,
            Activity activity, final OnVerificationStateChangedCallbacks callbacks) {
        final String code = System.getProperty("stubs.firebase.code");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (code == null) {
                    callbacks.onVerificationFailed(new FirebaseNetworkException(NETWORK_ERROR));
                    return;
                }
                String verificationId;
                synchronized (PhoneAuthProvider.this) {
                    verificationId = "verification-" + (++sent);
                    verifications.put(verificationId, code);
                }
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
    }

    /** The code sent with the verification id, or null for an id never given out. */
    synchronized String sentCode(String verificationId) {
        return verifications.get(verificationId);
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken forceResendingToken) {
        }
    }

    public static class ForceResendingToken {
    }
}
