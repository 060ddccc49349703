/*
 * Sends a password-reset code to the server while a progress dialog covers the activity, then
 * reports the outcome in an alert dialog. onPreExecute shows the progress dialog, doInBackground
 * makes the request and keeps any extra_message from the reply, and showResult, reached through
 * onPostExecute, dismisses the progress dialog and shows either the error text or the server's
 * message. The activity is held weakly, so each UI step first checks that it still exists and is
 * not finishing.
 */
package com.zenbetix.android.task;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.zenbetix.android.R;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.ui.ProgressDialogFragment;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Message dialog task shows the message to the user.
 */
public class MessageDialogTask extends AsyncTask<Void, Void, Exception> {

	/** Message */
	private String extraMessage;
	/** Reset password code */
	private final String code;
	/** Weak reference to the activity */
	private final WeakReference<FragmentActivity> activityRef;
	/** Progress dialog */
	private ProgressDialogFragment progressDialog;
	
	
	/**
	 * Constructor.
	 * @param activity associated activity
	 * @param code request code
	 */
	public MessageDialogTask(FragmentActivity activity, String code) {
		this.activityRef = new WeakReference<FragmentActivity>(activity);
		this.code = code;
	}
	
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
			progressDialog = ProgressDialogFragment.newInstance();
	 		progressDialog.showDialog(activityRef.get().getSupportFragmentManager(), "dialog");
		}
	}

	@Override
	protected Exception doInBackground(Void... params) {
		try {
			// If the activity has already been collected, this line throws; the catch below turns
			// that into the task result, and showResult then shows nothing because the activity is
			// gone.
			JSONObject res = StampoServer.getInstance(activityRef.get().getApplicationContext()).resetPassword(code);
			if (res.has("extra_message")) {
				extraMessage = res.getString("extra_message");
			}
			
		} catch (Exception e) {
			return e;
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Exception e) {
		showResult(e);
	}
	
	
	protected void showResult(Exception e) {
		if (progressDialog != null) {
			// dismissAllowingStateLoss avoids a failure when the activity has already saved its
			// state.
			progressDialog.dismissAllowingStateLoss();
		}
		
		if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
			if (e != null) {
					(new android.support.v7.app.AlertDialog.Builder(activityRef.get(),
						R.style.Theme_Stampo_Dialog)).
						setMessage(e.getLocalizedMessage()).
						setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).
						show();
				
			
			} else {
				// Success
					(new android.support.v7.app.AlertDialog.Builder(activityRef.get(),
						R.style.Theme_Stampo_Dialog)).
						setMessage(extraMessage).
						setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Confirming the success message closes the whole activity, unlike
								// the error dialog, which only closes itself.
								activityRef.get().finish();
							}
						}).
						show();
				
			}
		}
	}
}
