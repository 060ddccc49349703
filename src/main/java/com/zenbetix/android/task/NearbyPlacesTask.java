package com.zenbetix.android.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zenbetix.android.StampoServer;

import java.lang.ref.WeakReference;

import org.json.JSONArray;

/**
 * Get nearby places task.
 */
public class NearbyPlacesTask extends AsyncTask<Void, Void, Exception> {

	/** Tag */
	@SuppressWarnings("unused")
	private static final String TAG = NearbyPlacesTask.class.getSimpleName();
	/** Weak reference to the context */
	private final WeakReference<Context> contextRef;
	
	/** Search query */
	private final String query;
	/** Latitude */
	private final double latitude, longitude;
	/** Callback listener */
	private final PlacesCallback listener;
	/** Page */
	private final int pageIndex, pageSize;
	
	/** List of places */
	private JSONArray places;
	
	
	/** Callback interface */
	public interface PlacesCallback {
		/**
		 * Called when places are loaded.
		 * @param places loaded places
		 */
		void onPlacesLoaded(JSONArray places);
	}
	
	
	/**
	 * Constructor.
	 * @param context context
	 * @param query search query
	 * @param latitude latitude
	 * @param longitude longitude
	 * @param pageIndex page index
	 * @param pageSize page size
	 * @param listener callback
	 */
	public NearbyPlacesTask(Context context, String query, double latitude, double longitude,
			int pageIndex, int pageSize, PlacesCallback listener) {
		this.contextRef = new WeakReference<Context>(context);
		this.query = query;
		this.latitude = latitude;
		this.longitude = longitude;
		this.listener = listener;
		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
	}

	
	@Override
	protected Exception doInBackground(Void... params) {
		try {
			// Only ServerException is caught. When it is thrown, places stays null and the error
			// path in deliverResult is taken.
			places = StampoServer.getInstance(contextRef.get()).searchPlaces(query, latitude, longitude, pageIndex, pageSize);
			
		} catch (StampoServer.ServerException e) {
			return e;
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Exception e) {
		deliverResult(e);
	}
	
	
	protected void deliverResult(Exception e) {
		// On error the listener is never called, so a failed search gives the caller no callback.
		if (e != null) {
			// Show error
			switch (1) {
			case 3:
				Toast.makeText(contextRef.get(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			
		} else {
			// There is no null check here, so a listener must always be supplied.
			listener.onPlacesLoaded(places);
		}
	}
}
