/*
 * Tears down the user's session while a progress dialog is shown: it wipes every provider table,
 * signs the application out of its external accounts, resets the login status and ends the server
 * session. Without the logout flag, local cleanup runs first and a server failure is ignored. With
 * it, the server session is closed first, and local data is cleared only when that succeeds or the
 * server answers 401. The listener learns the outcome through onError3 with 1 or 0.
 */
package com.zenbetix.android.task;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;

import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.ui.ProgressDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SessionResetTask extends AsyncTask<Void, Void, Boolean> {
	
	private static final String TAG = SessionResetTask.class.getSimpleName();

	private final WeakReference<FragmentActivity> activityRef;
	
	private final boolean isNewUser;
	
	private final boolean isLogout;
	
	private final ErrorCallback listener;
	
	private final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance();
	
	public SessionResetTask(FragmentActivity activity, boolean isNewUser, boolean isLogout, ErrorCallback listener) {
		this.activityRef = new WeakReference<FragmentActivity>(activity);
		this.isNewUser = isNewUser;
		this.isLogout = isLogout;
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		// Runs on the main thread before the work starts, so the activity must still be alive when
		// execute is called.
		progressDialog.showDialog(activityRef.get().getSupportFragmentManager(), "dialog");
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean result;
		final FragmentActivity activity = activityRef.get();
		// Returns early if the activity has been collected, which the listener sees as
		// onError3(0).
		if (activity == null) {
			return false;
		}
		if (!isLogout) {
			try {				
				clearLocalData();
				
				final StampoApplication app = StampoApplication.getInstance(activity);
				app.clearSession();
				app.logOutFacebook();
				app.logOutTwitter();
				app.logOutFirebase();
				app.connectGoogleApi(activity);
				app.setLoginStatus(0);
								
				// New users get clearSession on the server object and others get closeSession.
				// Either way a ServerException still yields true, because local data is already
				// gone by then.
				if (isNewUser) {
					StampoServer.getInstance(activity).clearSession();
				} else {
					StampoServer.getInstance(activity).closeSession();
				}
				result = true;
			} catch (StampoServer.ServerException e) {
				result = true;
			}
		} else {						
			try {
				StampoServer.getInstance(activityRef.get()).closeSessionNow();
				clearLocalData();
				
				final StampoApplication app = StampoApplication.getInstance(activityRef.get());
				app.clearSession();
				app.logOutFacebook();
				app.logOutTwitter();
				app.logOutFirebase();
				app.connectGoogleApi(activityRef.get());
				app.setLoginStatus(0);
								
				result = true;
			} catch (StampoServer.ServerException e) {
				// Code 401 still triggers the full local cleanup, just as on success.
				if (e.getCode() == 401) {
					clearLocalData();
					
					final StampoApplication app = StampoApplication.getInstance(activityRef.get());
					app.clearSession();
					app.logOutFacebook();
					app.logOutTwitter();
					app.logOutFirebase();
					app.connectGoogleApi(activityRef.get());
					app.setLoginStatus(0);
				}
				// Any positive code counts as done. For example, 401 cleans up and gives true, 500
				// gives true without cleanup, and 0 gives false with local data untouched.
				result = e.getCode() > 0;
			}
		}		
		
		return result;
	}
	
	/**
	 * Builds one delete per table named in StampoProvider.tableNames and applies them as a single
	 * batch. Batch errors are dropped, so callers cannot tell whether the wipe happened.
	 */
	private void clearLocalData() {
		final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		final String[] tableNames = StampoProvider.tableNames;
		for (String name : tableNames) {
			final Uri tableUri = StampoProvider.contentUri(name);
			operations.add(ContentProviderOperation.newDelete(tableUri).build());
		}
		try {
			activityRef.get().getContentResolver().applyBatch("com.zenbetix.android.stampoprovider", operations);
		} catch (RemoteException e) {
		} catch (OperationApplicationException e) {
		}
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		onResult(result);
	}
	
	protected void onResult(Boolean result) {
		if(progressDialog != null) {
			// Dismissing with state loss allowed lets this run even after the activity has saved
			// its state.
			progressDialog.dismissAllowingStateLoss();
		}
		if(listener != null) {
			// The result is never null here, since every doInBackground path assigns it before
			// returning.
			if(result) {
				listener.onError3(1);
			} else{
				listener.onError3(0);
			}
			
		}
	}
}
