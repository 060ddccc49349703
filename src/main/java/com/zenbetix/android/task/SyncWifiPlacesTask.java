/*
 * Sends the given access points to the server, receives level and sensor settings for each, and
 * inserts one tracking entry per returned object in a single provider batch. If the shared server
 * object has no session code, the one saved in settings is restored first. The callback receives
 * back the same places list and flag given to the constructor, plus the error when the sync
 * failed.
 */
package com.zenbetix.android.task;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.zenbetix.android.StampoServer;
import com.zenbetix.android.model.WifiAp;
import com.zenbetix.android.sync.OperationBuilder;
import com.zenbetix.android.util.SettingsStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncWifiPlacesTask extends AsyncTask<Void, Void, Exception> {

	public interface WifiPlacesCallback {
		/**
		 * 서버에서 데이터를 읽어와 성공적으로 저장한 이후 발생됨.
		 */
		void onPlacesSynced(List<WifiAp> places, boolean sendSensorReports);

		void onPlacesError(List<WifiAp> places, boolean sendSensorReports,
				Exception ex);
	}

	private static final String TAG = SyncWifiPlacesTask.class.getSimpleName();

	private final WeakReference<Context> contextRef;

	/**
	 * Sent to the server as the query, and returned to the callback unchanged on either path.
	 */
	private final List<WifiAp> places;

	private final WifiPlacesCallback callback;

	/**
	 * Not used by the sync itself; it is only passed through to the callback.
	 */
	private final boolean sendSensorReports;
	
	public SyncWifiPlacesTask(Context context, List<WifiAp> places,
			boolean sendSensorReports, WifiPlacesCallback callback) {
		this.contextRef = new WeakReference<Context>(context);
		this.places = places;
		this.callback = callback;
		this.sendSensorReports = sendSensorReports;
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
			JSONArray resultArray = server.getWifiApLevels(places);
			if (resultArray != null) {
				ContentResolver contentResolver = contextRef.get().getContentResolver();
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				// Each object yields exactly one insert. When every key is missing, the defaults
				// are stored: empty ssid and bssid, level and place type 0, sensor level -100, a
				// 1800000 ms limit, and reports on.
				for (int i = 0, n = resultArray.length(); i < n; i++) {
					JSONObject resultObj = resultArray.getJSONObject(i);
					String ssid = "";
					String bssid = "";
					int level = 0;
					int placeType = 0;
					int levelForSensor = -100;
					// 30 minutes
					long timeLimitSensor = 1800000L;
					boolean sendSensorReport = true;
					// isNull is true for an absent key and for a key present with JSON null, so
					// either case keeps the default and the getter is not called.
					if (!resultObj.isNull("ssid")) {
						ssid = resultObj.getString("ssid");
					}
					if (!resultObj.isNull("bssid")) {
						// Lowercased, so the stored value is the same whatever case the server
						// sends.
						bssid = resultObj.getString("bssid").toLowerCase();
					}
					if (!resultObj.isNull("level")) {
						level = resultObj.getInt("level");
					}
					if (!resultObj.isNull("place_type")) {
						placeType = resultObj.getInt("place_type");
					}
					if (!resultObj.isNull("level_for_sensor")) {
						levelForSensor = resultObj.getInt("level_for_sensor");
					}
					if (!resultObj.isNull("bg_time_limit")) {
						timeLimitSensor = resultObj.getLong("bg_time_limit");
					}
					if (!resultObj.isNull("send_sensor_reports")) {
						sendSensorReport = resultObj.getBoolean("send_sensor_reports");
					}
					// Only inserts are added; no existing tracking rows are deleted first.
					OperationBuilder.addTrackingEntry(operations, ssid, bssid, level, placeType, levelForSensor, timeLimitSensor, sendSensorReport, OperationBuilder.Operation.INSERT);
				}
				contentResolver.applyBatch("com.zenbetix.android.stampoprovider", operations);
			} else {
				// A null response becomes a server error, so the callback takes the error path.
				throw new StampoServer.ServerException("json object null");
			}
		} catch (StampoServer.ServerException e) {
			ex = e;
		} catch (RemoteException e) {
			ex = e;
		} catch (JSONException e) {
			ex = e;
		} catch (OperationApplicationException e) {
			ex = e;
		}
		return ex;
	}

	@Override
	protected void onPostExecute(Exception result) {
		onResult(result);
	}

	protected void onResult(Exception result) {
		// The callback must be non-null, since both branches call it without a check.
		if (result != null) {
			callback.onPlacesError(places, sendSensorReports, result);
		} else {
			callback.onPlacesSynced(places, sendSensorReports);
		}
	}
}
