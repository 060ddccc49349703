// Stand-in for Google Maps' Marker: a pin kept on the in-memory map.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final String id;
    private final LatLng position;
    private final String title;
    final String snippet;
    final BitmapDescriptor icon;
    private final GoogleMap.InfoWindowAdapter renderer;
    private boolean infoWindowShown;

    /** The renderer is the map's: it asks the app's InfoWindowAdapter for the window's view. */
    public Marker(String id, MarkerOptions options, GoogleMap.InfoWindowAdapter renderer) {
        this.id = id;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.renderer = renderer;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /** Renders the window again; without a view from the adapter a titled marker shows its title. */
    public void showInfoWindow() {
        View window = renderer.getInfoWindow(this);
        if (window == null) {
            window = renderer.getInfoContents(this);
        }
        infoWindowShown = window != null || title != null;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
