/*
 * Downloads each listed place from the server, stores them all in the content provider in one
 * batch, then notifies the listener.
 */
package com.zenbetix.android.task;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zenbetix.android.StampoServer;
import com.zenbetix.android.sync.OperationBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SurveyBatchTask extends AsyncTask<Void, Void, Exception> {

	private static final String TAG = SurveyBatchTask.class.getSimpleName();
	
	private final WeakReference<Context> contextRef;

	private final List<Long> surveyIds;

	private final ErrorCallback listener;

	public SurveyBatchTask(Context context, List<Long> surveyIds,
			ErrorCallback listener) {
		super();		
		this.contextRef = new WeakReference<Context>(context);
		this.surveyIds = surveyIds;
		this.listener = listener;
	}

	@Override
	protected Exception doInBackground(Void... params) {
		Exception ex = null;

		try {
			StampoServer server = StampoServer.getInstance(contextRef.get());
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			// Ids of -1 are skipped. Operations accumulate and are applied once at the end, so a
			// failure on any fetch writes none of the places.
			for (long id : surveyIds) {
				if (id != -1) {
					JSONObject json = server.getPlace(id);
					OperationBuilder.addPlace(contextRef.get(), operations, json);
				}
			}
			contextRef.get().getContentResolver().applyBatch("com.zenbetix.android.stampoprovider", operations);
		} catch (Exception e) {
			// Any failure, including a collected context, becomes the result.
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
		}

		if (listener != null) {
			// onError3(2) is sent whether or not the batch succeeded, so the listener cannot tell
			// the two apart.
			listener.onError3(2);
		}
	}
}
