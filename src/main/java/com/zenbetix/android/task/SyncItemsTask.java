/*
 * Replaces the locally stored beacon entries with the list from the server. A first delete batch
 * runs on the main thread in onPreExecute, and a second delete runs at the start of
 * doInBackground. The fetched beacons are then inserted in a separate batch. Because the deletes
 * are committed before the fetch, a failed fetch leaves those entries removed, and the callback
 * learns only success or failure.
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

public class SyncItemsTask extends AsyncTask<Void, Void, Exception> {
	
	private static final String TAG = SyncItemsTask.class.getSimpleName();
	
	private final WeakReference<Context> contextRef;
	
	public interface SyncCallback {
		void onItemsSynced();
		void onFailure();
	}
	
	private final SyncCallback callback;
		
	public SyncItemsTask(Context context, SyncCallback callback) {
		this.contextRef = new WeakReference<Context>(context);
		this.callback = callback;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// Runs on the main thread, so the context must still be alive at execute. Batch errors
		// here are ignored and the task carries on.
		ContentResolver contentResolver = contextRef.get().getContentResolver();
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		
		// OperationBuilder decides what a null key with both flags false matches; the background
		// step repeats this with both flags true.
		OperationBuilder.addFlaggedEntry(operations, null, false, false, OperationBuilder.Operation.DELETE);
		
		try {
			contentResolver.applyBatch("com.zenbetix.android.stampoprovider",
					operations);
		} catch (RemoteException e) {
		} catch (OperationApplicationException e) {
		}
	}
	
	@Override
	protected Exception doInBackground(Void... params) {
		Exception ex = null;
		try {
			ContentResolver contentResolver = contextRef.get().getContentResolver();

			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			
			OperationBuilder.addFlaggedEntry(operations, null, true, true, OperationBuilder.Operation.DELETE);
			
			contentResolver.applyBatch("com.zenbetix.android.stampoprovider",
					operations);
			
			// The list is reused for the inserts, so it must be cleared; otherwise the delete
			// already applied would run again with them.
			operations.clear();
			
			StampoServer server = StampoServer.getInstance(contextRef.get());
			// When the shared server object has no session code yet, the one saved in settings is
			// restored before the authenticated call. If none was saved, it stays null.
			if (server.getSessionCode() == null) {
				String sessionCode = SettingsStore.getValue(contextRef.get(),
						"session_code", null);
				server.setSessionCode(sessionCode);
			}
			JSONArray json = server.getBeacons();
			if (json != null) {
				
				for (int i = 0, n = json.length(); i < n; i++) {
					JSONObject obj = json.getJSONObject(i);
					// When a key is absent the defaults apply: no uuid, and zone and low touch
					// false. Every array element still produces one insert.
					String uuid = null;
					boolean zone = false;
					boolean lowTouch = false;
					if (obj != null) {
						if (obj.has("uuid")) {
							uuid = obj.getString("uuid");
						}
						if (obj.has("zone")) {
							zone = obj.getBoolean("zone");
						}
						
						if (obj.has("low_touch")) {
							lowTouch = obj.getBoolean("low_touch");
						}
					}
					OperationBuilder.addFlaggedEntry(operations, uuid, zone, lowTouch, OperationBuilder.Operation.INSERT);
				}
								
				// An empty server list skips the batch, which leaves the table empty after the
				// deletes.
				if (operations.size() > 0) {
					contentResolver.applyBatch("com.zenbetix.android.stampoprovider",
							operations);
				}
			} else {
				// A null array is reported as a server error, so onFailure fires.
				throw new StampoServer.ServerException("Json array null");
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
		if(result == null) {
			if (callback != null) {
				callback.onItemsSynced();
			}
		} else {
			if (callback != null) {
				callback.onFailure();
			}
		}
	}
}
