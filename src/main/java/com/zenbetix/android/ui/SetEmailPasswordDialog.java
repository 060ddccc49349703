/*
 * Collects a new email address and a password entered twice, checks them on the device, and starts
 * an EmailPasswordUpdateTask with a Profile built from them. The dialog is its own ErrorCallback:
 * onFailure re-enables the submit button, possibly showing a server message, and onError3 tells
 * the host SettingActivity and closes the dialog. The submit button stays disabled from submission
 * until one of these callbacks or a failed check enables it again.
 */
package com.zenbetix.android.ui;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenbetix.android.R;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.model.Profile;
import com.zenbetix.android.task.EmailPasswordUpdateTask;
import com.zenbetix.android.task.ErrorCallback;
import com.zenbetix.android.util.AppUtil;

public class SetEmailPasswordDialog extends DialogFragment implements View.OnClickListener, ErrorCallback{

    private EditText emailField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private Button submitButton;

    public SetEmailPasswordDialog() {}

    /**
     * Takes no arguments, so there is no state to restore on recreation beyond what the views
     * keep.
     */
    public static SetEmailPasswordDialog newInstance() {
        SetEmailPasswordDialog f = new SetEmailPasswordDialog();

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_email_password, container, false);

        emailField = (EditText) view.findViewById(R.id.new_email);
        passwordField = (EditText) view.findViewById(R.id.new_password_1);
        confirmPasswordField = (EditText) view.findViewById(R.id.new_password_2);
        submitButton = (Button) view.findViewById(R.id.set_email_password);
        submitButton.setOnClickListener(this);

        return view;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The themed dialog has no content yet; DialogFragment puts the view from onCreateView
        // into it.
        Dialog f = new Dialog(getActivity(), R.style.Theme_Stampo_Dialog);

        return f;
    }

    /**
     * The code argument is not read. The host activity must be a SettingActivity, because the cast
     * fails for any other host.
     */
    @Override 
    public void onError3(int code) {
        SettingActivity activity = (SettingActivity) getActivity();
        activity.onEmailPasswordSet();
        dismiss();
        Toast.makeText(getActivity(), R.string.check_inbox, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFailure(Exception e) {
        // A toast appears only for a ServerException with a non-zero code. Other exceptions, and
        // code 0, only re-enable the button.
        if (e instanceof StampoServer.ServerException) {
            if (((StampoServer.ServerException) e).getCode() != 0)
                Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
        submitButton.setEnabled(true);
    }

    @Override 
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.set_email_password:
                submit();
                break;
        }
    }

    private void submit() {
        // Disabled first so repeated taps cannot start more than one task. Each failed check below
        // enables it again before returning.
        submitButton.setEnabled(false);
        String email = emailField.getText().toString();
        String pwd1 = passwordField.getText().toString();
        String pwd2 = confirmPasswordField.getText().toString();

        // Checks run in a fixed order, email format, then empty passwords, then a mismatch, so
        // only the first problem is reported.
        if (!AppUtil.isValidEmail(email)) {
            Toast.makeText(getActivity(), R.string.profile_error_email, Toast.LENGTH_SHORT).show();
            submitButton.setEnabled(true);
            return;
        } 

        if (TextUtils.isEmpty(pwd1) || TextUtils.isEmpty(pwd2)) {
            Toast.makeText(getActivity(), R.string.profile_error_password_empty, Toast.LENGTH_SHORT).show();
            submitButton.setEnabled(true);
            return;
        }

        if (!TextUtils.equals(pwd1, pwd2)) {
            Toast.makeText(getActivity(), R.string.profile_error_password_conflict, Toast.LENGTH_SHORT).show();
            submitButton.setEnabled(true);
            return;
        }

        // Only the first password field is sent, since the equality check has already matched the
        // two.
        Profile profile = new Profile();
        profile.setEmail(email);
        profile.setPassword(pwd1);

        // This dialog is passed as the callback, so the result comes back to onError3 or
        // onFailure.
        EmailPasswordUpdateTask task = new EmailPasswordUpdateTask(getActivity(), this, profile);

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
