/*
 * Shows a dialog where the user types a new email address, checks its format on the device, and
 * sends it to the server on a background thread. The nested task shows a progress dialog on the
 * host activity, calls the server, and reports back through ErrorCallback. A call to onError3 with
 * code 0 means success; onFailure carries the server error. The change button stays disabled from
 * submission until the input is rejected, the request fails, or the dialog is dismissed on
 * success. The success path casts the host to ChangeSettingVerificationActivity, so this dialog
 * must be shown from that activity.
 */
package com.zenbetix.android.ui;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenbetix.android.R;
import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.task.ErrorCallback;
import com.zenbetix.android.util.AppUtil;

public class ChangeEmailDialog extends DialogFragment implements View.OnClickListener, ErrorCallback {

    private EditText emailField;
    private Button changeButton;

    public static ChangeEmailDialog newInstance() {
        final ChangeEmailDialog fragment = new ChangeEmailDialog();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_email, container, false);

        emailField = (EditText) view.findViewById(R.id.new_email);
        changeButton = (Button) view.findViewById(R.id.change_email);
        changeButton.setOnClickListener(this);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog has only the custom theme applied; its content is the view built in
        // onCreateView.
        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_Stampo_Dialog);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.change_email:
                submitEmail();
                break;
        }
    }

    private void submitEmail() {
        // The button is disabled before validation, so repeated taps cannot start a second
        // request. Every path below must either re-enable it or dismiss the dialog.
        changeButton.setEnabled(false);

        final String newEmail = emailField.getText().toString();
        if (AppUtil.isValidEmail(newEmail)) {
            // The thread-pool executor lets the request run at once instead of queuing behind
            // other AsyncTasks on the serial executor. The fragment passes itself as the listener.
            new EmailUpdateTask(getActivity(), newEmail, this).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(getActivity(), R.string.profile_error_email, Toast.LENGTH_SHORT).show();
            changeButton.setEnabled(true);
        }
    }

    @Override
    public void onError3(int code) {
        // This is the success path. If the host is not ChangeSettingVerificationActivity, the cast
        // throws ClassCastException. If the fragment has been detached, getActivity() is null and
        // nothing happens.
        final ChangeSettingVerificationActivity parent =
                (ChangeSettingVerificationActivity) getActivity();
        if (parent == null) {
            return;
        }
        parent.onEmailChanged();
        // State loss is allowed because this callback arrives from a background task and may run
        // after the activity has saved its state.
        dismissAllowingStateLoss();
        Toast.makeText(parent, R.string.check_inbox, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFailure(Exception e) {
        // A toast appears only for a ServerException with a nonzero code. Code 0 and any other
        // exception type fail silently, but the button is re-enabled in every case.
        if (e instanceof StampoServer.ServerException) {
            if (((StampoServer.ServerException) e).getCode() != 0) {
                Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        changeButton.setEnabled(true);
    }

    /**
     * The class is static, so it keeps no hidden reference to the fragment. It reaches the
     * activity and the fragment only through the fields passed in.
     */
    private static class EmailUpdateTask extends AsyncTask<Void, Void, Exception> {

        private final FragmentActivity activity;
        private final String newEmail;
        private final ErrorCallback listener;

        private ProgressDialogFragment progressDialog;

        public EmailUpdateTask(FragmentActivity activity, String newEmail, ErrorCallback listener) {
            this.activity = activity;
            this.newEmail = newEmail;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground. The progress dialog belongs to the
            // activity's fragment manager, not to this dialog.
            progressDialog = ProgressDialogFragment.newInstance();
            progressDialog.showDialog(activity.getSupportFragmentManager(), "dialog");
        }

        @Override
        protected Exception doInBackground(Void... params) {
            return sendEmailUpdate(params);
        }

        @Override
        protected void onPostExecute(Exception exception) {
            onUpdateFinished(exception);
        }

        /**
         * Runs on the worker thread and returns null on success. Only ServerException is caught
         * and handed back; any other exception from updateEmail or the application calls is not
         * caught here.
         */
        protected Exception sendEmailUpdate(Void... params) {
            final StampoServer server = StampoServer.getInstance(activity.getApplicationContext());
            Exception exception = null;
            try {
                server.updateEmail(newEmail);
                final StampoApplication application = StampoApplication.getInstance(activity);
                // The locally stored profile email is filled in only when none exists yet. An
                // existing one is left unchanged.
                if (!application.hasProfileEmail()) {
                    application.setProfileEmail(newEmail);
                }
            } catch (StampoServer.ServerException se) {
                exception = se;
            }
            return exception;
        }

        /**
         * Runs on the main thread. It dismisses the progress dialog first, then routes a non-null
         * exception to onFailure and null to onError3(0).
         */
        protected void onUpdateFinished(Exception exception) {
            if (progressDialog != null) {
                progressDialog.dismissAllowingStateLoss();
            }
            if (listener != null) {
                if (exception != null) {
                    listener.onFailure(exception);
                } else {
                    // use code 0 for email change success
                    listener.onError3(0);
                }
            }
        }
    }
}
