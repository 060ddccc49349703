// Stand-in for Google Maps' Projection: the visible region follows the camera (about 360/2^zoom degrees across).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    public VisibleRegion getVisibleRegion() {
        // Gives a square in degrees around the target that ignores view size, tilt and bearing,
        // unlike the real projection.
        double half = GoogleMap.spanAt(camera.zoom) / 2.0;
        LatLng target = camera.target;
        LatLng nearLeft = new LatLng(target.latitude - half, target.longitude - half);
        LatLng nearRight = new LatLng(target.latitude - half, target.longitude + half);
        LatLng farLeft = new LatLng(target.latitude + half, target.longitude - half);
        LatLng farRight = new LatLng(target.latitude + half, target.longitude + half);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}
