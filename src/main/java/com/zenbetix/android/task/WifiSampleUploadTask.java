/*
 * Reads stored Wi-Fi samples from the provider in order of "g", groups up to 100 of them into one
 * JSON object per BSSID, and sends each group to the server; afterwards it deletes the rows it
 * covered and tells the listener whether more may remain. doInBackground fills the bssids list and
 * lastTime, which onResult and deleteUploaded then use on the UI thread to delete rows for those
 * BSSIDs up to that time. Any exception becomes the task result.
 */
package com.zenbetix.android.task;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.StampoServer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wifi sample uploads task.
 */
public class WifiSampleUploadTask extends AsyncTask<Void, Void, Exception> {

	/** Tag */
	@SuppressWarnings("unused")
	private static final String TAG = WifiSampleUploadTask.class.getSimpleName();
	
	/**
	 * Total rows in the table, not the number sent; above 100 it tells the listener a further
	 * batch is waiting.
	 */
	private int samplesCount;
	/**
	 * Timestamp of the last processed row; rows at or before it are deleted for each BSSID in
	 * bssids.
	 */
	private long lastTime;
	
	/** List of bssids to delete */
	private List<String> bssids;
	
	private UploadListener listener;
	private WeakReference<Context> contextRef;
	
	
	
	/**
	 * onComplete receives true when the table held more than 100 rows, so only part was uploaded;
	 * onFailure receives the task's exception.
	 */
	public interface UploadListener {
		void onComplete(boolean isBatch);
		void onFailure(Exception e);
	}
	
	
	public WifiSampleUploadTask(Context context, UploadListener listener) {
		contextRef = new WeakReference<Context>(context);
		this.listener = listener;
	}
	
	@Override
	protected Exception doInBackground(Void... params) {
		
		JSONObject jsonRoot = null;
		JSONArray jsonSamples = null;
		Map<String, JSONObject> objectMap = null;
		Cursor cursor = null;
		
		try {
			// Split request into multiple BSSIDs
			cursor = contextRef.get().getContentResolver().query(StampoProvider.contentUri("ll"),
					new String[] {"a", "b", "c", "d", "e", "f", "g"},
					null, null, "g");
			
			// An empty table skips everything, leaves bssids null and returns null, so onResult
			// reports completion and deletes nothing.
			if(cursor.moveToFirst()) {
				objectMap = new HashMap<String, JSONObject>();
				bssids = new ArrayList<String>();
				samplesCount = cursor.getCount();
				
				String bssid = null;
				String compareBSSID = null;
				String compareSSID = null;
				int batchCounter = 0;
				// Batch by maximum of 100 samples		
				do {
					String ssid = cursor.getString(cursor.getColumnIndexOrThrow("a"));
					bssid = cursor.getString(cursor.getColumnIndexOrThrow("b"));
					int stateType = cursor.getInt(cursor.getColumnIndexOrThrow("c"));
					int eventType = cursor.getInt(cursor.getColumnIndexOrThrow("d"));
					int rssi = cursor.getInt(cursor.getColumnIndexOrThrow("f"));
					long occurredAt = cursor.getLong(cursor.getColumnIndexOrThrow("g"));
					boolean inZone = cursor.getInt(cursor.getColumnIndexOrThrow("e")) == 1;
					lastTime = occurredAt;
					
					// Keep a list of bssids to delete
					if (!bssids.contains(bssid)) {
						bssids.add(bssid);
					}

					
					if (compareSSID == null && compareBSSID == null) {
						jsonRoot = new JSONObject();
						jsonSamples = new JSONArray();
						jsonRoot.put("ssid", ssid);
						jsonRoot.put("bssid", bssid);
						jsonRoot.put("current_time", (System.currentTimeMillis()/1000.0));
						compareBSSID = bssid;
						compareSSID = ssid;						
						
					// SSID or BSSID changed
					} else if (!compareSSID.equals(ssid) || !compareBSSID.equals(bssid)) {
						// Queue the json object
						objectMap.put(compareBSSID, jsonRoot);
						
						// Check if new object have to be created or existing one needs to be re-used
						if (objectMap.containsKey(bssid)) {
							// When a BSSID returns after another one, its earlier group and
							// samples array are reused, so rows A, A, B, A produce two groups, A
							// with three samples and B with one. If only the SSID changed, the
							// same group is looked up again and keeps its first SSID.
							jsonRoot = objectMap.get(bssid);
							jsonSamples = jsonRoot.getJSONArray("samples");
						} else {
							jsonRoot = new JSONObject();
							jsonRoot.put("ssid", ssid);
							jsonRoot.put("bssid", bssid);
							jsonRoot.put("current_time", (System.currentTimeMillis()/1000.0));
							jsonSamples = new JSONArray();
						}
						
						compareSSID = ssid;
						compareBSSID = bssid;
					}
					
					JSONObject jsonSample = new JSONObject();
					jsonSample.put("state", stateType);
					jsonSample.put("event", eventType);
					jsonSample.put("rssi", rssi);
					jsonSample.put("in_zone", inZone);
					jsonSample.put("occurred_at", (occurredAt/1000.0));
					
					jsonSamples.put(jsonSample);
					// Re-putting the array is needed after a group is newly created; for a reused
					// group it replaces the array with itself.
					jsonRoot.put("samples", jsonSamples);
					// The loop stops after 100 rows; since moveToNext is evaluated first, the
					// cursor moves to row 101 but that row is not read.
					batchCounter++;
					
				} while (cursor.moveToNext() && batchCounter < 100);
				
				// The last open group is only stored in the map here, after the loop.
				if (objectMap != null) {
					objectMap.put(compareBSSID, jsonRoot);
				}
							
				if (objectMap != null) {
					StampoServer server = StampoServer.getInstance(contextRef.get());
					// Only the groups sent (the last one perhaps refused) are deleted afterwards.
					bssids = new ArrayList<String>();
					Iterator<Map.Entry<String, JSONObject>> it = objectMap.entrySet().iterator();
				    while (it.hasNext()) {
				        Map.Entry<String, JSONObject> pair = it.next();
				        if (pair.getValue() != null) {
				        	bssids.add(pair.getKey());
				        	server.sendSignalData(pair.getValue().toString());				        	
				        }
				    }
				}
			}
			
		} catch (Exception e) {
			return e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Exception e) {
		onResult(e);
	}
	
	
	protected void onResult(Exception e) {
		super.onPostExecute(e);
		
		if (e == null) {
			// Upload was successful
			deleteUploaded();
			
			if (samplesCount > 100) {
				if (listener != null) {
					listener.onComplete(true);
				}
				
			} else {
				if (listener != null) {
					listener.onComplete(false);
				}
			}
			
		} else {
			// An error occurred
			if (e instanceof StampoServer.ServerException) {
				// A server error with code 400 or higher still deletes the attempted groups, so
				// those samples are not tried again; other errors keep them.
				if (((StampoServer.ServerException)e).getCode() >= 400) {
					deleteUploaded();
				}
			}
			
			if (listener != null) {
				listener.onFailure(e);
			}
		}
	}
	
	/**
	 * Delete all previously uploaded samples.
	 */
	private void deleteUploaded() {
		
		if (bssids != null) {
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			
			for (String bssid : bssids) {
				// Each delete matches one BSSID and g not later than lastTime, for example
				// lastTime 5000 removes that BSSID's rows at 5000 and earlier.
				operations.add(ContentProviderOperation.newDelete(StampoProvider.contentUri("ll")).
						withSelection("b = ? AND g <= ? ", new String[] { bssid, String.valueOf(lastTime) }).
						build());
			}
			try {
		      contextRef.get().getContentResolver().applyBatch("com.zenbetix.android.stampoprovider", operations);
		    } catch (RemoteException e) {
		    } catch (OperationApplicationException e) {}

		}
	}
}
