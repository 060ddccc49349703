/*
 * Submits survey answers for a card to the server, stores the returned place, program and survey
 * in the local content provider, and then offers to open the program's detail screen. onPreExecute
 * shows a progress dialog; doInBackground makes the request, keeps the ids, stamp delta and
 * optional message in fields, and applies one batch of provider operations; showResult, called
 * from onPostExecute, reads those fields on the UI thread. Any failure is returned as the task
 * result, which switches the final alert from the success dialog to an error dialog.
 */
package com.zenbetix.android.task;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;

import com.zenbetix.android.R;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.model.Survey;
import com.zenbetix.android.sync.OperationBuilder;
import com.zenbetix.android.sync.StampoQueries;
import com.zenbetix.android.ui.ProgramDetailActivity;
import com.zenbetix.android.ui.ProgressDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Async task that sends program load request.
 *
 */
public class ProgramLoadTask extends AsyncTask<Void, Void, Exception> {
	
	/** Map of parameters */
	private final Map<String, String> params;
	/** Card ID */
	private final long cardId;
	/** Program ID */
	private long programId;
	/** place id */
	private long placeId;
	/** Weak reference to the activity */
	private final WeakReference<FragmentActivity> activityRef;
	/** Stamp delta */
	private int delta = 1;
	/** Progress dialog */
	private ProgressDialogFragment progressDialog;
	/** Message */
	private String message = "";
	
	
	/**
	 * Constructor.
	 * @param activity associated activity
	 * @param cardId card ID
	 * @param params map of parameters
	 */
	public ProgramLoadTask(FragmentActivity activity, long cardId, Map<String, String> params) {
		this.activityRef = new WeakReference<FragmentActivity>(activity);
		this.cardId = cardId;
		this.params = params;
	}
	

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (activityRef != null) {
			progressDialog = ProgressDialogFragment.newInstance();
	 		progressDialog.showDialog(activityRef.get().getSupportFragmentManager(), "dialog");
		}
	}
	
	@Override
	protected Exception doInBackground(Void... params) {
		StampoServer server = StampoServer.getInstance();
		
		try {
			// The reply must hold "place" and "program" objects with "id" fields and an integer
			// "delta"; if any is missing, getJSONObject, getLong or getInt throws JSONException
			// and the task ends with that error.
			JSONObject pr = server.answerSurvey(cardId, this.params);
			JSONObject place = pr.getJSONObject("place");
			JSONObject program = pr.getJSONObject("program");
			placeId = place.getLong("id");
			programId = program.getLong("id");
			
			delta = pr.getInt("delta");
			
			// Without extra_message the field stays empty, so the success dialog is shown with an
			// empty message.
			if (pr.has("extra_message")) {
				message = pr.getString("extra_message");
			}
			
			FragmentActivity activity = activityRef.get();
			// When the activity has gone, the server has already accepted the answers but nothing
			// is written locally, and the task still returns null.
			if (activity != null) {
				ContentResolver cr = activity.getContentResolver();
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
								
				// Load or clear survey
				if (program.has("survey")) {
					// A ServerException while fetching the survey is caught here, so the place and
					// card below are still stored without it.
					try {
						JSONObject survey = server.getSurvey((program.getJSONObject("survey")).getInt("id"));
						StampoQueries.syncSurvey(activity, operations, program.getLong("id"), survey);
						
					} catch (StampoServer.ServerException ex) {
						// Pass
					}
					
				} else {
					// Clear existing survey.
					OperationBuilder.addSurvey(operations, new Survey(cardId, null, 0), programId, OperationBuilder.Operation.DELETE);
				}
				
				OperationBuilder.addPlace(activity, operations, place);
				OperationBuilder.loadCard(activity, operations, program);
				try {
					// Batch failures are returned as the task result, so the error dialog is
					// shown instead of the success dialog.
					cr.applyBatch("com.zenbetix.android.stampoprovider", operations);
					
				} catch (RemoteException e) {
					return e;
					
				} catch (OperationApplicationException e) {		
					return e;
				} 
			}
						
		} catch (StampoServer.ServerException e) {
			return e;
			
		} catch (JSONException e){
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
			progressDialog.dismissAllowingStateLoss();
		}
		
		// The activity is read once; if it has been collected, no dialog is shown at all.
		final FragmentActivity activity = activityRef.get();
		if (activity != null) {
			if (e != null) {
					(new android.support.v7.app.AlertDialog.Builder(activity,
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
					(new android.support.v7.app.AlertDialog.Builder(activity,
						R.style.Theme_Stampo_Dialog)).
						setMessage(message).
						setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(activityRef.get(), ProgramDetailActivity.class);
								// The detail screen gets the program id under "card_id", the stamp
								// delta from the reply under "mark_new_stamps" and the place id
								// under "place_id".
								intent.putExtra("card_id", programId);
								intent.putExtra("mark_new_stamps", delta);
								intent.putExtra("place_id", placeId);
								
								// The current activity is finished before the detail activity is
								// started, so back navigation does not return here.
								activityRef.get().finish();
								activityRef.get().startActivity(intent);								
							}
						}).
						show();
				
			}
		
		}
	}
}
