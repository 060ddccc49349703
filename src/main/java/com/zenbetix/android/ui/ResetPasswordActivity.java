/*
 * Lets the user request a password reset by email. Tapping the reset button hides the keyboard,
 * starts a MessageDialogTask with the typed address and logs an analytics event. Screen time is
 * tracked as a timed analytics event that opens in onResume and closes in onPause.
 */
package com.zenbetix.android.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.zenbetix.android.AnalyticsTracker;
import com.zenbetix.android.R;
import com.zenbetix.android.task.MessageDialogTask;

public class ResetPasswordActivity extends StampoBaseActivity implements View.OnClickListener {
    private EditText emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        emailField = (EditText) findViewById(R.id.registered_email);
        Button resetButton = (Button) findViewById(R.id.reset_password);
        resetButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsTracker.getInstance().logTimedEventStart("ResetPasswordActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();

        AnalyticsTracker.getInstance().endTimedEvent("ResetPasswordActivity");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset_password:
                // An empty field does nothing and gives no feedback. The text is not trimmed, so a
                // field holding only spaces still sends a request.
                if (!TextUtils.isEmpty(emailField.getText().toString())) {
                    // hide keypad first
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Uses the field's window token; flag 0 puts no condition on hiding the
                    // keyboard.
                    imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);

                    // request password reset
                    MessageDialogTask task = new MessageDialogTask(ResetPasswordActivity.this, emailField.getText().toString());
                    // Runs on the shared thread pool, so the request does not queue behind other
                    // AsyncTasks on the default serial executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    // log event
                    AnalyticsTracker.getInstance().logEvent("reset_password");
                }
                break;

            default:
                break;
        }
    }
}
