/*
 * Fetches a route document between two points on a worker thread, then draws it on the map as a
 * red polyline. The map is held weakly, so a pending task does not keep it alive. The parser
 * created in doInBackground is reused on the main thread to pull the route points out of the
 * document.
 */
package com.zenbetix.android.task;

import android.graphics.Color;
import android.os.AsyncTask;

import app.akexorcist.googlemapsv2direction.GMapV2Direction;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.w3c.dom.Document;

public class DirectionsTask extends AsyncTask<Void, Void, Document> {

	private final LatLng origin;
	private final LatLng destination;
	private final String mode;
	private final WeakReference<GoogleMap> mapRef;
	/**
	 * Created in doInBackground and read in drawRoute; AsyncTask runs these in that order, so
	 * drawRoute always sees it set.
	 */
	private GMapV2Direction director;
	
	public DirectionsTask(LatLng origin, LatLng destination, String mode, GoogleMap map) {
		super();
		this.origin = origin;
		this.destination = destination;
		this.mode = mode;
		this.mapRef = new WeakReference<GoogleMap>(map);
	}

	@Override
	protected Document doInBackground(Void... params) {
		director = new GMapV2Direction();
		return director.getDocument(origin, destination, mode);
	}
	
	@Override
	protected void onPostExecute(Document result) {
		drawRoute(result);
	}
	
	protected void drawRoute(Document result) {
		try {
			ArrayList<LatLng> directionPoint = director.getDirection(result);
			PolylineOptions rectLine = new PolylineOptions().width(15).color(Color.RED);
			for (int i = 0; i < directionPoint.size(); i++) {
				rectLine.add(directionPoint.get(i));
			}
			// If the map has been collected, mapRef.get() is null and this call throws. The catch
			// below absorbs that, as it does any parse failure, so nothing is drawn.
			mapRef.get().addPolyline(rectLine);
		} catch (Exception e) {
			// ignore.
		}
	}
}
