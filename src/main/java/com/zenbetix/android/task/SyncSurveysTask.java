/*
 * Refreshes programs, their cards and any attached surveys from the server for the given ids,
 * using the device's current position. Everything is written in one provider batch. The listener
 * hears onError3(1) on success, and on failure only when the stored connectivity setting is false.
 */
package com.zenbetix.android.task;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.sync.OperationBuilder;
import com.zenbetix.android.sync.StampoQueries;
import com.zenbetix.android.util.AppUtil;
import com.zenbetix.android.util.SettingsStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SyncSurveysTask extends AsyncTask<Void, Void, Exception> {
	
	private static final String TAG = SyncSurveysTask.class.getSimpleName();
	
	private final WeakReference<Context> contextRef;
	
	private final List<Long> surveyIds;
	
	private final ErrorCallback listener;
	
	public SyncSurveysTask(Context context, List<Long> surveyIds, ErrorCallback listener) { 
		contextRef = new WeakReference<Context>(context);
		this.surveyIds = surveyIds;
		this.listener = listener;
	}
	
	@Override
	protected Exception doInBackground(Void... params) {
		Exception ex = null;
		try {
			StampoServer server = StampoServer.getInstance(contextRef.get());
			// The application context is cast to StampoApplication to reach the session info used
			// for the location lookup.
			StampoApplication app = (StampoApplication) contextRef.get().getApplicationContext();
			LatLng currentLatLng = AppUtil.getCurrentLatLng(contextRef.get(), app.getSessionInfo());
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			for (long id :surveyIds) {
				JSONObject json = server.getProgram(id, currentLatLng.latitude, currentLatLng.longitude);
				// Programs without a "survey" key only get their card loaded. Otherwise the survey
				// is fetched by its nested id and synced under the program's own "id".
				if (json.has("survey")) {
					int id2 = json.getJSONObject("survey").getInt("id");
					JSONObject resultObj = server.getSurvey(id2);
					long placeId = json.getLong("id");
					StampoQueries.syncSurvey(contextRef.get(), operations, placeId, resultObj);
				}
				// Operations accumulate across all ids, and any exception abandons the batch, so
				// nothing is written.
				OperationBuilder.loadCard(contextRef.get(), operations, json);
			}
			
			// The batch is skipped if the context was collected; the result then stays null and
			// counts as success.
			if (contextRef.get() != null) {
				contextRef.get().getContentResolver().applyBatch("com.zenbetix.android.stampoprovider", operations);
			}
		} catch (Exception e) {
			ex = e;
		}
		return ex;
	}

	@Override
	protected void onPostExecute(Exception ex) {
		onResult(ex);
	}

	protected void onResult(Exception ex) {
		if(ex != null) {
			switch (1) {
			case 3:					
				Toast.makeText(contextRef.get(), ex.getLocalizedMessage(),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			
			// The setting defaults to "true" when absent. A failure therefore triggers the
			// callback only after "connectivity" was saved as a value parseBoolean reads as false,
			// such as "false".
			if (contextRef.get() != null && !Boolean.parseBoolean(SettingsStore.getValue(contextRef.get(), "connectivity", String.valueOf(true)))) {
				if(listener != null) {
					listener.onError3(1);
				}
			}
			
		} else {
			if (listener != null) {
				listener.onError3(1);
			}
		}
	}
}
