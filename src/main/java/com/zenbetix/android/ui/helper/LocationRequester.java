/*
 * Fetches a single device location through the Google Play services fused location API and hands
 * it to a caller-supplied callback. State is static: one GoogleApiClient built on the first call
 * and one callback slot that each call overwrites, so a fix goes to whoever called most recently.
 * Each call connects or reconnects the client, and the request is made in onConnected only when
 * both location permissions are granted. If a permission is missing or the connection fails, the
 * callback is never invoked.
 */
package com.zenbetix.android.ui.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class LocationRequester {

    private static final String TAG           = LocationRequester.class.getSimpleName();
    /**
     * Overwritten by every requestLocation call and read only when the fix arrives.
     */
    private static       LocationCallback       callback;
    private static       GoogleApiClient locationClient;
    
    public static void requestLocation(final Context context, LocationCallback locationCallback) {
        // Stored before the null check, so a call with a null context still replaces the previous
        // callback.
        callback = locationCallback;
        
        if (null == context)
            return;
        
        if (null == locationClient) {
            // The client is built only once, from the application context. The permission check in
            // onConnected keeps using the application context from that first call.
            final Context appContext = context.getApplicationContext();
            locationClient = new GoogleApiClient.Builder(appContext)
                    .addApi(LocationServices.API)
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                        }
                    })
                    .addConnectionCallbacks(
                            new GoogleApiClient.ConnectionCallbacks() {
                                @Override
                                public void onConnected(Bundle bundle) {
                                    // setNumUpdates(1) makes this a one-off fix; the intervals are
                                    // in milliseconds.
                                    LocationRequest locationRequest = new LocationRequest()
                                            .setPriority(100).setInterval(5L).setFastestInterval(1L).setNumUpdates(1);
                                    
                                    // Both fine and coarse permission must be granted; if either
                                    // is missing, no update is requested.
                                    if (ActivityCompat.checkSelfPermission(
                                            appContext,
                                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                        && ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                        LocationServices.FusedLocationApi.requestLocationUpdates(locationClient,
                                                locationRequest, new LocationListener() {
                                                    @Override
                                                    public void onLocationChanged(Location location) {
                                                        // Reads the static field at delivery time, so the
                                                        // location goes to the latest caller, not
                                                        // necessarily the one that triggered this
                                                        // connection.
                                                        callback.onLocationReceived(location);
                                                    }
                                                });
                                    }
                                }
                
                                @Override
                                public void onConnectionSuspended(int i) {
                                }
                            })
                    .build();
        }

        // reconnect on an already connected client runs onConnected again, which issues a fresh
        // one-shot request.
        if (!locationClient.isConnected())
            locationClient.connect();
        else
            locationClient.reconnect();
    }
    
    public interface LocationCallback {
        void onLocationReceived(Location location);
    }
}
