/*
 * Shows one profile-completion fragment in missing_profile_content, chosen from the Profile in the
 * launching intent: terms of use first, then verification, then basic details. The terms fragment
 * reports back through onTermsAccepted. That method records the registration, updates the app's
 * completeness flag, and then either adds the next fragment or starts StampoActivity in a cleared
 * task. A scan result returned with request code 1 starts a check-in task, and every activity
 * result finishes the screen.
 */
package com.zenbetix.android.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.zenbetix.android.AnalyticsTracker;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.model.Profile;
import com.zenbetix.android.task.PlaceRequestTask.CheckInTask;
import com.zenbetix.android.util.AppUtil;

/**
 * Activity to enter missing profile information.
 */
public class MissingProfileActivity extends StampoBaseActivity implements TermsOfUseFragment.TermsListener {

    private static final String TAG = MissingProfileActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missing_profile);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().logTimedEventStart("MissingProfileActivity");
        // Returning when a fragment is already present stops a resume after a pause or recreation
        // from stacking a second one.
        if (getSupportFragmentManager().findFragmentById(R.id.missing_profile_content) != null) {
            return;
        }

        Bundle extra = getIntent().getExtras();
        // A missing "profile" extra yields null and falls through to the last branch, a blank
        // ProfileFragment.
        Profile profile = (Profile) extra.getSerializable("profile");
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (profile != null) {
            // Checks run in order. For example, getNeedsOfDate() 0 with a verification summary
            // shows VerifyFragment, even when the terms text is set.
            if (profile.getNeedsOfDate() > 0 && profile.getTermsOfUse() != null) {
                transaction.add(R.id.missing_profile_content, TermsOfUseFragment.newInstance(profile));
                transaction.commit();
            } else if (profile.getVerificationSummary() != null) {
                transaction.add(R.id.missing_profile_content, VerifyFragment.newInstance(profile));
                transaction.commit();
            } else if (profile.getBirthday() == null || profile.getGender() == 0) {
                transaction.add(R.id.missing_profile_content, ProfileFragment.newInstance(profile,
                        extra.getString("account_type"),
                        extra.getBoolean("do_qr_scan")));
                transaction.commit();
            } else {
                // Nothing is missing, so control goes back to the auth flow and this screen
                // closes.
                AppUtil.restartAuthActivity(this, false);
                finish();
            }
        } else {
            transaction.add(R.id.missing_profile_content, ProfileFragment.newInstance(null,
                    extra.getString("account_type"),
                    extra.getBoolean("do_qr_scan")));
            transaction.commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsTracker.getInstance().endTimedEvent("MissingProfileActivity");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK does any work; every other code or result still
        // reaches the finish call below.
        switch (requestCode) {
        case 1:
            switch (resultCode) {
            case RESULT_OK:
                // The QR text and image come from the "SCAN_RESULT" and "IMAGE" extras, and the
                // device location comes from AppUtil with the session info.
                String qrCode = data.getStringExtra("SCAN_RESULT");
                byte[] imageData = data.getByteArrayExtra("IMAGE");
                StampoApplication app = StampoApplication.getInstance(this);
                LatLng latLng = AppUtil.getCurrentLatLng(this, app.getSessionInfo());
                new CheckInTask(this, qrCode, null, null, null, (float) latLng.latitude, (float) latLng.longitude, imageData)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                AnalyticsTracker.getInstance().logEvent("accumulate");
                break;
            }
            break;
        }
        finish();
    }

    @Override
    public void onTermsAccepted(Profile profile) {
        String af_login = "Native";
        // Maps the sns code to an attribution label. For example, 4 gives "Google", while an
        // unlisted code such as 2 keeps "Native".
        switch (profile.getSns()) {
            case 1:
                af_login = "Facebook";
                break;
            case 4:
                af_login = "Google";
                break;
            case 3:
                af_login = "Twitter";
                break;
            case 5:
                af_login = "FirebasePhone";
                break;
        }
        AppUtil.trackAppsFlyerEvent(getApplicationContext(), "af_complete_registration", af_login);

        StampoApplication app = StampoApplication.getInstance(this);
        // The completeness flag must be updated before it is read on the next line.
        app.updateProfileComplete(profile);
        if (!app.isProfileComplete()) {
            android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Bundle extra = getIntent().getExtras();
            // Verification takes precedence over basic details when both may still be missing.
            if (profile.getVerificationSummary() != null) {
                transaction.add(R.id.missing_profile_content, VerifyFragment.newInstance(profile));
                transaction.commit();
            } else {
                transaction.add(R.id.missing_profile_content, ProfileFragment.newInstance(profile,
                        extra.getString("account_type"),
                        extra.getBoolean("do_qr_scan")));
                transaction.commit();
            }
        } else {
            Intent i = new Intent(this, StampoActivity.class);
            // NEW_TASK together with CLEAR_TASK removes the existing back stack, so Back cannot
            // return to the profile screens.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.setAction(AuthActivity.ACTION_AUTH_FROM_OTHER);
            startActivity(i);

            finish();
        }

    }

}
