/*
 * Shows a dialog where the user types a new password twice and sends it to the server. Input is
 * checked locally first: the password must be non-empty and both fields must match exactly. Only
 * then does EmailPasswordUpdateTask run on the thread pool. The task reports back through the
 * ErrorCallback methods: onError3 runs the success path and closes the dialog, while onFailure
 * lets the user try again. The change button is disabled for the whole attempt, and each path
 * except success turns it back on.
 */
package com.zenbetix.android.ui;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenbetix.android.R;
import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.model.Profile;
import com.zenbetix.android.task.EmailPasswordUpdateTask;
import com.zenbetix.android.task.ErrorCallback;

public class ChangePasswordFragment extends DialogFragment implements View.OnClickListener,
        ErrorCallback {
    private EditText newPasswordField1;
    private EditText newPasswordField2;
    private Button changeButton;

    public static ChangePasswordFragment newInstance() {
        return new ChangePasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container,
                false);
        newPasswordField1 = (EditText) view.findViewById(R.id.new_password_1);
        newPasswordField2 = (EditText) view.findViewById(R.id.new_password_2);
        changeButton = (Button) view.findViewById(R.id.change_password);
        changeButton.setOnClickListener(this);
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The dialog shell only sets the app's dialog style; its content is the view built in
        // onCreateView.
        return new Dialog(getActivity(), R.style.Theme_Stampo_Dialog);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_password:
                submitPasswordChange();
                break;
        }
    }

    private void submitPasswordChange() {
        // Disabled before anything else so a second tap cannot start a second update task while
        // one is running. Each branch that does not start the task must re-enable it.
        changeButton.setEnabled(false);
        String newPassword1 = newPasswordField1.getText().toString();
        String newPassword2 = newPasswordField2.getText().toString();
        if (TextUtils.isEmpty(newPassword1)) {
            Toast.makeText(getActivity(), R.string.profile_error_password_empty,
                    Toast.LENGTH_SHORT).show();
            changeButton.setEnabled(true);
        } else if (!TextUtils.equals(newPassword1, newPassword2)) {
            Toast.makeText(getActivity(), R.string.profile_error_password_conflict,
                    Toast.LENGTH_SHORT).show();
            changeButton.setEnabled(true);
        } else {
            // A fresh Profile carrying only the new password is what the task sends.
            Profile profile = new Profile();
            profile.setPassword(newPassword1);
            new EmailPasswordUpdateTask(getActivity(), this, profile).
                    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new Void[0]);
        }
    }

    @Override
    public void onError3(int errorCode) {
        // The errorCode argument is never read, so every call is handled as a successful change.
        // The host activity is cast to ChangeSettingVerificationActivity, so this fragment only
        // works inside that activity.
        ChangeSettingVerificationActivity activity =
                (ChangeSettingVerificationActivity) getActivity();
        if (activity != null) {
            StampoApplication.getInstance(activity).setHasPassword(true);
            activity.onPasswordChanged();
            Toast.makeText(activity, getString(R.string.password_changed),
                    Toast.LENGTH_SHORT).show();
        }
        // The state-loss variant lets the dialog close even if the callback arrives after the
        // activity has saved its state.
        dismissAllowingStateLoss();
    }

    @Override
    public void onFailure(Exception e) {
        // A toast appears only for a server exception with a non-zero code. For any other
        // exception the button is simply re-enabled with no message.
        if (e instanceof StampoServer.ServerException) {
            int errorCode = ((StampoServer.ServerException) e).getCode();
            if (errorCode != 0) {
                Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        changeButton.setEnabled(true);
    }
}
