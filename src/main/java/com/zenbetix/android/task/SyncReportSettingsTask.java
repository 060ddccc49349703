/*
 * Fetches per-SSID report settings from the server and rewrites the local table with them in one
 * batch: a delete followed by one insert per entry, applied together in that order. If the server
 * object lacks a session code, the one saved in settings is restored first. The callback gets
 * onSuccess or onError on the main thread.
 */
package com.zenbetix.android.task;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.zenbetix.android.StampoServer;
import com.zenbetix.android.sync.OperationBuilder;
import com.zenbetix.android.util.SettingsStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncReportSettingsTask extends AsyncTask<Void, Void, Exception> {
	
	public interface ReportSettingsCallback {
		void onSuccess();
		void onError(Exception ex);
	}

	@SuppressWarnings("unused")
	private static final String TAG = SyncReportSettingsTask.class.getSimpleName();
	
	private final WeakReference<Context> contextRef;
	
	private final ReportSettingsCallback callback;
	
	public SyncReportSettingsTask(Context context, ReportSettingsCallback callback) {
		super();
		this.contextRef = new WeakReference<Context>(context);
		this.callback = callback;
	}
	
	@Override
	protected Exception doInBackground(Void... params) {
		Exception ex = null;
		try {
			StampoServer server = StampoServer.getInstance(contextRef.get());
			if (server.getSessionCode() == null) {
				String sessionCode = SettingsStore.getValue(contextRef.get(),
						"session_code", null);
				server.setSessionCode(sessionCode);
			}
			JSONArray resultArray = server.getWifiApSsids();
			// A null array changes nothing locally and still ends in onSuccess.
			if (resultArray != null) {
				ContentResolver contentResolver = contextRef.get().getContentResolver();
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				// The delete goes first in the same batch, so the inserts land after the table is
				// cleared, and a failed fetch never reaches the table.
				OperationBuilder.addTimedEntry(operations, null, false, OperationBuilder.Operation.DELETE);
				for (int i = 0, n = resultArray.length(); i < n; i++) {
					JSONObject resultObj = resultArray.getJSONObject(i);
					String ssid = null;
					boolean sendReports = false;
					// Checking has together with isNull treats an absent key and a JSON null
					// alike, leaving ssid null. For example, {"send_reports":true} inserts a null
					// ssid with reporting on.
					if (resultObj.has("ssid") && !resultObj.isNull("ssid")) {
						ssid = resultObj.getString("ssid");
					}
					
					if (resultObj.has("send_reports") && !resultObj.isNull("send_reports")) {
						sendReports = resultObj.getBoolean("send_reports");
					}
					
					OperationBuilder.addTimedEntry(operations, ssid, sendReports, OperationBuilder.Operation.INSERT);
				}
				contentResolver.applyBatch("com.zenbetix.android.stampoprovider", operations);
			}
		} catch (StampoServer.ServerException e) {
			ex = e;
		} catch (JSONException e) {
			ex = e;
		} catch (OperationApplicationException e) {
			ex = e;
		} catch (RemoteException e) {
			ex = e;
		}
		return ex;
	}

	@Override
	protected void onPostExecute(Exception result) {
		onResult(result);
	}

	protected void onResult(Exception result) {
		if (result != null) {
			// The callback must be non-null, since both branches call it without a check.
			callback.onError(result);
		} else {
			callback.onSuccess();
		}
	};
}
