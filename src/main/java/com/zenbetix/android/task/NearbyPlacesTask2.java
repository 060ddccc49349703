/*
 * Downloads the places related to one offer around a point and hands them to a callback as an
 * id-to-name map. doInBackground asks the server for places within the radius of the location and
 * keeps each entry that has both an id and a name. It calls the callback directly from the worker
 * thread, so the callback must not touch views itself. A failure is returned to onPostExecute,
 * which only calls super, so no caller sees it.
 */
package com.zenbetix.android.task;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.zenbetix.android.StampoServer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Performs asynchronous download of places related to an offer.
 */
public class NearbyPlacesTask2 extends AsyncTask<Long, Void, Exception> {
    private static final String TAG = NearbyPlacesTask2.class.getSimpleName();
    private LatLng location;
    private int radius;
    private NearbyPlacesTask2.Callback callback;

    public NearbyPlacesTask2(LatLng location, int radius, Callback callback) {
        this.location = location;
        this.radius = radius;
        this.callback = callback;
    }

    @Override
    protected Exception doInBackground(Long... offerId) {
        try {
            StampoServer server = StampoServer.getInstance();

            // LinkedHashMap keeps the server's order; a repeated id replaces the name but keeps
            // its first position.
            Map<Long, String> nearbyPlaces = new LinkedHashMap<>();
            JSONArray jsonArr;
            // Only the first execute argument is read as the offer id; calling execute with no
            // arguments throws here and the exception is returned.
            jsonArr = server.getRelatedPlaces(offerId[0], location.latitude, location.longitude, radius);
            int count = jsonArr.length();
            for (int i = 0; i < count; i++) {
                JSONObject json = jsonArr.getJSONObject(i);
                if (json.has("id") && json.has("name")) {
                    long placeId = json.getLong("id");
                    String placeName = json.getString("name");
                    nearbyPlaces.put(placeId, placeName);
                }
            }
            callback.onResult(nearbyPlaces);
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception e) {
        super.onPostExecute(e);
    }

    public interface Callback {
        public void onResult(Map<Long, String> placeNames);
    }
}
