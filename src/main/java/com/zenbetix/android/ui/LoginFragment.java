/*
 * Collects an email and password and hands them to a host-supplied LoginListener instead of
 * signing in itself. onCreateView wires the OK button and the forgot-password link to onClick. The
 * OK button runs attemptLogin, and the link opens ResetPasswordActivity. Inside
 * ChangeSettingVerificationActivity the layout switches to a verification message, and the email
 * passed to newInstance is locked in the field.
 */
package com.zenbetix.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenbetix.android.R;
import com.zenbetix.android.util.AppUtil;

public class LoginFragment extends Fragment implements View.OnClickListener {
    /**
     * Receives the raw email and password, but only after attemptLogin has checked the email
     * format and that the password is not empty.
     */
    public interface LoginListener {
        void onCredentials(String email, String password);
    }

    private EditText emailField, passwordField;
    private TextView forgotLink;
    private LoginListener listener;

    public LoginFragment() {

    }

    /**
     * The email is stored under "email_address", and onCreateView reads it back only when hosted
     * by ChangeSettingVerificationActivity.
     */
    public static LoginFragment newInstance(String email) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString("email_address", email);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_native_login, container, false);
        emailField = (EditText) rootView.findViewById(R.id.login_email);
        passwordField = (EditText) rootView.findViewById(R.id.login_password);
        forgotLink = (TextView) rootView.findViewById(R.id.forgot_password);
        AppUtil.linkifyText(forgotLink);
        forgotLink.setOnClickListener(this);

        // In verification mode the field is filled and disabled, so the user can only confirm the
        // password for the given account rather than enter another one.
        if (getActivity() instanceof ChangeSettingVerificationActivity) {
            TextView titleView = (TextView) rootView.findViewById(R.id.login_title);
            titleView.setVisibility(View.GONE);
            TextView messageView = (TextView) rootView.findViewById(R.id.login_subtitle);
            messageView.setText(R.string.verify_credentials_text);
            messageView.setVisibility(View.VISIBLE);

            Bundle args = getArguments();
            if (args.containsKey("email_address")) {
                emailField.setText(args.getString("email_address"));
                emailField.setEnabled(false);
            }
        }

        rootView.findViewById(R.id.login_ok).setOnClickListener(this);
        return rootView;
    }

    /**
     * attemptLogin calls the listener without a null check, so this must be called before the user
     * can press OK.
     */
    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forgot_password:
                // Guards getActivity(), which is null once the fragment is detached.
                if (isAdded()) {
                    startActivity(new Intent(getActivity(), ResetPasswordActivity.class));
                }
                break;
            case R.id.login_ok:
                attemptLogin();
                break;
        }
    }

    /**
     * An invalid email or an empty password returns silently, with no error shown and no callback
     * made.
     */
    private void attemptLogin() {
        String email = emailField.getText().toString();
        if (AppUtil.isValidEmail(email)) {
            String password = passwordField.getText().toString();
            if (!TextUtils.isEmpty(password)) {
                listener.onCredentials(email, password);
            }
        }
    }
}
