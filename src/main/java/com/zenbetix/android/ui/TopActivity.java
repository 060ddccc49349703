package com.zenbetix.android.ui;

/**
 * The signed-out landing that StampoActivity, VerifyFragment and the log-out paths open in a new
 * task: the sign-in screen under the name those callers use, reading the same extras.
 */
public class TopActivity extends AuthActivity {
}
