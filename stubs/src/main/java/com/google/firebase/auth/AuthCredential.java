// Stand-in for com.google.firebase.auth.AuthCredential (Firebase Auth is not available here).
package com.google.firebase.auth;

public abstract class AuthCredential {
}
