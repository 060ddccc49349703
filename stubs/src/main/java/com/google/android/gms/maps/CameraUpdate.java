// Stand-in for Google Maps' CameraUpdate: a change the map applies to its camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;

    /** A null target keeps the camera's; a NaN zoom keeps its zoom; bounds set both to fit them. */
    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    CameraPosition applyTo(CameraPosition camera) {
        LatLng newTarget = target != null ? target : camera.target;
        float newZoom = Float.isNaN(zoom) ? camera.zoom : zoom;
        if (bounds != null) {
            newTarget = bounds.getCenter();
            double east = bounds.northeast.longitude < bounds.southwest.longitude
                    ? bounds.northeast.longitude + 360.0 : bounds.northeast.longitude;
            double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                    east - bounds.southwest.longitude);
            newZoom = span > 0 ? (float) (Math.log(360.0 / span) / Math.log(2)) : GoogleMap.MAX_ZOOM;
        }
        newZoom = Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, newZoom));
        return new CameraPosition(newTarget, newZoom, camera.tilt, camera.bearing);
    }
}
