// Stand-in for com.google.firebase.FirebaseTooManyRequestsException (Firebase is not available here).
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
