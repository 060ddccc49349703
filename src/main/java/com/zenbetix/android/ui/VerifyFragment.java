/*
 * Screen shown to a user whose account still needs verification. It displays the profile's
 * verification summary as HTML, or a default message when there is none. It also offers a verify
 * button that starts FirebasePhoneAuthActivity and an underlined logout link. Logout runs
 * SessionResetTask and, on success, restarts at TopActivity in a fresh task. As a LoginCallback it
 * routes a returned profile either to the missing-profile screen or back to authentication,
 * depending on whether a verification summary is still present.
 */
package com.zenbetix.android.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.zenbetix.android.R;
import com.zenbetix.android.model.Profile;
import com.zenbetix.android.task.ErrorCallback;
import com.zenbetix.android.task.LoginTask;
import com.zenbetix.android.task.SessionResetTask;
import com.zenbetix.android.util.AppUtil;
import com.zenbetix.android.util.SettingsStore;

import java.util.Calendar;

public class VerifyFragment extends Fragment
        implements View.OnClickListener, LoginTask.LoginCallback {
    private static final String TAG = VerifyFragment.class.getSimpleName();
    /**
     * Completion is forwarded to the private onVerificationCompleted, which does nothing, and
     * failures are ignored.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks phoneAuthCallback =
            new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
            VerifyFragment.this.onVerificationCompleted(phoneAuthCredential);
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {

        }

    };
    private Profile user;

    public static VerifyFragment newInstance(Profile user) {
        VerifyFragment fragment = new VerifyFragment();
        // The profile is kept in a field, not in the arguments, so a fragment recreated by the
        // system has a null user and shows the default message.
        fragment.user = user;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_verify_sum, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView verifyMsg = (TextView) view.findViewById(R.id.verifySumText);
        Log.d(TAG, "onViewCreated: " + (user != null ? user.getVerificationSummary() : null));
        if (user == null || user.getVerificationSummary() == null) {
            // API 24 and later take a flags argument for Html.fromHtml; older versions use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= 24) {
                verifyMsg.setText(Html.fromHtml(getString(R.string.default_verification_msg), Html.FROM_HTML_MODE_LEGACY));
            } else {
                verifyMsg.setText(Html.fromHtml(getString(R.string.default_verification_msg)));
            }
        } else {
            if (Build.VERSION.SDK_INT >= 24) {
                verifyMsg.setText(Html.fromHtml(user.getVerificationSummary(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                verifyMsg.setText(Html.fromHtml(user.getVerificationSummary()));
            }
        }

        TextView logoutBtn = (TextView) view.findViewById(R.id.logoutBtn);
        // Adds the underline flag to the existing paint flags so the logout text looks like a
        // link.
        logoutBtn.setPaintFlags(logoutBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        logoutBtn.setOnClickListener(this);

        ((Button) view.findViewById(R.id.verifyBtn)).setOnClickListener(this);

        Calendar now = Calendar.getInstance();
        ((TextView) view.findViewById(R.id.copyright)).setText(
                String.format(getResources().getString(R.string.copyright), now.get(Calendar.YEAR)));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.verifyBtn:
                startPhoneVerification();
                break;
            case R.id.logoutBtn:
                logout();
                break;
        }
    }

    private void logout() {
        // The reset result is delivered through onError3. A value of 1 counts as success, and any
        // other value or exception shows the logout-failure toast.
        new SessionResetTask(getActivity(), false, false, new ErrorCallback() {
            @Override
            public void onError3(int result) {
                // 1 means the session was reset
                if (result == 1) {
                    // The status is stored as a string with default "0" and parsed before being
                    // passed on to TopActivity.
                    int status = Integer.parseInt(SettingsStore.getValue(getContext(), "login_status", "0"));
                    Intent intent = new Intent(getActivity(), TopActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes the existing activity stack, so
                    // Back cannot return to this screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("login_status", status);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.logout_failure), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Exception e) {
                Toast.makeText(getActivity(), getString(R.string.logout_failure), Toast.LENGTH_SHORT).show();
            }
        }).execute(new Void[0]);
    }

    private void startPhoneVerification() {
        Intent intent = new Intent(getActivity(), FirebasePhoneAuthActivity.class);
        // Starts phone verification with request code 1254.
        startActivityForResult(intent, 1254);
    }

    private void onVerificationCompleted(PhoneAuthCredential credential) {
    }

    @Override
    public void onSuccess(Profile profile) {
        // A profile that still has a verification summary goes to the missing-profile screen;
        // otherwise authentication is restarted.
        if (profile.getVerificationSummary() != null) {
            AppUtil.launchMissingProfileActivity(getContext(), false);
        } else {
            AppUtil.restartAuthActivity(getContext(), false);
        }
    }

    @Override
    public void onFailure(Exception e) {
        Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
    }
}
