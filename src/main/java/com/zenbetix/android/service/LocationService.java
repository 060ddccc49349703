/*
 * Requests one quick location fix for LocationReceiver. start() queues this IntentService, whose
 * worker connects a GoogleApiClient synchronously, registers a single-update request bound to a
 * broadcast PendingIntent, and then disconnects. The resulting fix arrives in
 * LocationReceiver.onReceive, which saves it, uploads it and matches it against nearby cards.
 */
package com.zenbetix.android.service;

import android.Manifest;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.zenbetix.android.receiver.LocationReceiver;

import java.util.concurrent.TimeUnit;

/**
 * Hands a LocationRequest and a broadcast PendingIntent for LocationReceiver to FusedLocationApi.
 * Because delivery is by broadcast, it does not depend on this IntentService still running.
 */
public final class LocationService extends IntentService {

    /**
     * Does nothing for a null context.
     */
    public static void start(Context context) {
        if (context != null) {
            context.startService(new Intent(context, LocationService.class));
        }
    }

    public LocationService() {
        super("Location Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Built for each intent and connected synchronously, which is allowed because
        // onHandleIntent runs off the main thread.
        GoogleApiClient apiClient = new GoogleApiClient.Builder(this)
                                         .addApi(LocationServices.API)
                                         .build();

        // Blocking connect with timeout
        if (apiClient.blockingConnect(5L, TimeUnit.SECONDS).isSuccess()) {
            // Asks for one update only: fastest 1000 ms, interval 5000 ms, and the request expires
            // after 6000 ms whether or not a fix arrived. If blockingConnect does not succeed
            // within 5 seconds, this is skipped.
            LocationRequest locationRequest = LocationRequest.create()
                                                      .setFastestInterval(1000L)
                                                      .setInterval(5000L)
                                                      .setExpirationDuration(6000L)
                                                      .setNumUpdates(1)
                                                      .setPriority(102);

            // Both the fine and the coarse permission must be granted; otherwise no request is
            // made.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest,
                                                 createLocationPendingIntent());
            }
        }
        // Runs after every attempt, including a failed connect.
        apiClient.disconnect();
    }

    private PendingIntent createLocationPendingIntent() {
        Intent intent = new Intent(this, LocationReceiver.class);
        // LocationReceiver does not check the action; the action only takes part in the
        // PendingIntent's identity.
        intent.setAction(getPackageResourcePath() + ".littlefluffylocationlibrary.LOCATION_CHANGED");

        // The fixed request code 41 and the same intent yield the same PendingIntent on every
        // call. FusedLocationApi replaces any earlier request registered on it, so repeated starts
        // do not pile up requests.
        return PendingIntent.getBroadcast(this, 41, intent,
                                                 PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
