/*
 * Asks the server for the places of one program within a radius of a location, and passes them to
 * a callback as an id-to-name map. The program id comes in as the first argument to execute.
 */
package com.zenbetix.android.task;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.zenbetix.android.StampoServer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearbyPlacesTask extends AsyncTask<Long, Void, Exception> {

	public interface PlacesCallback {
		void onPlacesLoaded(Map<Long, String> places);
	}

	@SuppressWarnings("unused")
	private static final String TAG = NearbyPlacesTask.class.getSimpleName();
	private PlacesCallback callback;
	private LatLng location;
	private int radius;

	public NearbyPlacesTask(LatLng location, int radius,
			PlacesCallback callback) {
		super();
		this.location = location;
		this.radius = radius;
		this.callback = callback;
	}

	@Override
	protected Exception doInBackground(Long... params) {
		Exception ex = null;
		try {
			StampoServer server = StampoServer.getInstance();
			// LinkedHashMap keeps the server's order; a repeated id keeps its first position but
			// takes the last name.
			Map<Long, String> places = new LinkedHashMap<Long, String>();
			long programId = params[0];
			JSONArray json = server.getProgramPlaces(programId, location.latitude,
					location.longitude, radius);
			for (int i = 0, n = json.length(); i < n; i++) {
				JSONObject obj = json.getJSONObject(i);
				// Entries missing either key are skipped rather than failing the whole list.
				if (obj.has("id") && obj.has("name")) {
					long id = obj.getLong("id");
					String name = obj.getString("name");
					places.put(id, name);
				}
			}
			// Called inside doInBackground, so the callback runs on the worker thread, and only
			// when every step above succeeded.
			callback.onPlacesLoaded(places);
		} catch (Exception e) {
			ex = e;
		}
		return ex;
	}

	@Override
	protected void onPostExecute(Exception result) {
		onResult(result);
	}

	protected void onResult(Exception result) {
		// The base onPostExecute does nothing, so a returned exception reaches no one.
		super.onPostExecute(result);
	}
}
