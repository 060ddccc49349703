/*
 * Adds a program card on the server, optionally with credentials, and writes the returned card
 * into the local content provider; on failure it reports to the listener, may show a toast and
 * records the card locally instead. onPreExecute shows a progress dialog, doInBackground performs
 * the request and the provider batch, and handleResult, reached through onPostExecute, dismisses
 * the dialog and chooses the success or failure path. setCredentials must be called before
 * execute, since doInBackground reads useCredentials on the worker thread.
 */
package com.zenbetix.android.task;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.sync.OperationBuilder;
import com.zenbetix.android.ui.ProgressDialogFragment;
import com.zenbetix.android.util.AppUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask that adds a program card and stores it locally.
 */
public class StampSaveTask extends AsyncTask<Void, Void, Exception> {

	
	private static final String TAG = StampSaveTask.class.getSimpleName();
	/** Boolean indicating if credentials should be used */
	private boolean useCredentials;
	
	/**
	 * Sent with the request only after setCredentials has set useCredentials; otherwise they stay
	 * null.
	 */
	private String token, secret;
	
	/**
	 * Both ids go to addProgram; a positive cardId also enables the local fallback in
	 * handleResult.
	 */
	private long cardId, placeId;
	
	/**
	 * May be null; each use is checked.
	 */
	private final ErrorCallback listener;	
	
	/** Weak reference to the activity */
	private WeakReference<FragmentActivity> activityRef;
	/** Progress dialog */
	private ProgressDialogFragment progressDialog;
	
	
	/**
	 * Creates a new instance of the task.
	 * @param activity associated activity
	 * @param cardId card ID
	 * @param placeId place ID
	 * @param listener callback listener
	 */
	public StampSaveTask(FragmentActivity activity,
			long cardId, long placeId, ErrorCallback listener) {
		this.activityRef = new WeakReference<FragmentActivity>(activity);
		this.cardId = cardId;
		this.placeId = placeId;
		this.useCredentials = false;
		this.listener = listener;
	}
	
	/**
	 * Sets credentials that should be used in the request.
	 * @param token credential token
	 * @param secret credential secret
	 */
	public void setCredentials(String token, String secret) {
		this.useCredentials = true;
		this.token = token;
		this.secret = secret;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (activityRef != null && activityRef.get() != null) {
			progressDialog = ProgressDialogFragment.newInstance();
	 		progressDialog.showDialog(activityRef.get().getSupportFragmentManager(), "dialog");
		}
	}
	
	@Override
	protected  Exception doInBackground(Void... params) {
		
	    try {
            StampoServer server = StampoServer.getInstance();
            JSONObject pr;
            pr = useCredentials ? server.addProgram(cardId, placeId, token, secret) : server.addProgram(cardId, placeId);

            if (activityRef == null || activityRef.get() == null) {
                // The server call has already been made at this point; the missing activity is
                // reported as a ServerException, though handleResult then does nothing because it
                // checks the activity too.
                throw new StampoServer.ServerException("Activity null");
            }
            ContentResolver cr = activityRef.get().getContentResolver();
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            OperationBuilder.loadCard(activityRef.get(), operations, pr);
            cr.applyBatch("com.zenbetix.android.stampoprovider", operations);
	} catch (StampoServer.ServerException e) {
		return e;
	} catch (JSONException e) {
		return e;
	} catch (RemoteException e) {
		return e;
	} catch (OperationApplicationException e) {
		return e;
	}
	return null;
	}
	
	@Override
	protected void onPostExecute(Exception e) {
		handleResult(e);
	}
	
	
	protected void handleResult(Exception e) {
		// Nothing, not even the listener call or the progress dialog dismissal, happens once the
		// activity has been collected.
		if (activityRef != null && activityRef.get() != null) {
			if (progressDialog != null) {
				progressDialog.dismissAllowingStateLoss();
			}
			
			if (e != null) {
				if (listener != null) {
					listener.onFailure(e);
				}
				
				// Show error
				switch (1) {
				case 3:
					Toast.makeText(activityRef.get(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
				// Show user error
				if (e instanceof StampoServer.ServerException) {
					int code = ((StampoServer.ServerException)e).getCode();
					// Integer division keeps only the hundreds digit, so codes 400 to 499 give 4
					// and show a long toast with the server message, while 500 gives 5 and shows
					// none.
					if (code/100 == 4) {
						Toast.makeText(activityRef.get(), e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
				
				/* On failure, store the card locally. */
				if (cardId > 0) {
					// The batch adds a feature entry for the card, with the current location when
					// the application instance is available and null otherwise, and marks the card
					// as added.
					ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
					StampoApplication sampo = StampoApplication.getInstance(activityRef.get());
					if (sampo != null) {
						OperationBuilder.addFeatureEntry(operations, cardId,
								AppUtil.getCurrentLocation(activityRef.get(), sampo.getSessionInfo()), 2, -1,
								OperationBuilder.Operation.INSERT);
					} else {
						OperationBuilder.addFeatureEntry(operations, cardId, null, 2, -1,
								OperationBuilder.Operation.INSERT);
					}
					OperationBuilder.setCardAdded(operations, cardId, true);
					// Exceptions from this local write are caught and ignored, so the listener has
					// only been told about the original failure.
					try {
						ContentResolver cr = activityRef.get().getContentResolver();
						cr.applyBatch("com.zenbetix.android.stampoprovider", operations);
					} catch (RemoteException ex) {
					} catch (OperationApplicationException ex) {}
				}
				
			} else {
				// Success
				AppUtil.launchMissingProfile(activityRef.get());
				if (listener != null) {
					listener.onError3(-1);
				}
				
			}
		}
	}

}
