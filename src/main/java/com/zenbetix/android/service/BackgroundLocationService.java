/*
 * Bound and started service that requests fused location updates through a GoogleApiClient. It
 * turns the next fix into a local UI broadcast chosen by the action that started it. onCreate
 * builds the request and the client and connects. onStartCommand records the starting action and
 * interval, then either connects or, if already connected, requests updates through onConnected.
 * onLocationChanged picks the broadcast from lastAction and then removes updates, so another start
 * is needed before another fix is handled.
 */
package com.zenbetix.android.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.zenbetix.android.AnalyticsTracker;
import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.ui.PlaceMapFragment;
import com.zenbetix.android.ui.StampoActivity;
import com.zenbetix.android.util.AppUtil;
import com.zenbetix.android.util.SettingsStore;

public class BackgroundLocationService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private LocationRequest locationRequest;
    private GoogleApiClient apiClient;
    /**
     * Set before a connect that onStartCommand starts; only onConnectionFailed and onDestroy clear
     * it. Until then, later starts while disconnected wait for that connect's callback.
     */
    private boolean requestingUpdates;
    /**
     * The "from_action" extra of the latest start, or null; onLocationChanged reads it.
     */
    private String lastAction;

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        requestingUpdates = false;

        // The fastest interval of 60000 ms is one minute and the expiration of 15000 ms is 15
        // seconds; the regular interval is set on each start in onStartCommand.
        locationRequest = LocationRequest.create()
                                        .setPriority(100)
                                        .setFastestInterval(60000L)
                                        .setExpirationDuration(15000L);
        apiClient = new GoogleApiClient.Builder(getBaseContext())
                                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                                .addApi(LocationServices.API)
                                .build();
        apiClient.connect();

        ((StampoApplication) getApplicationContext()).setSessionInfo(apiClient);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Every start resets both fields. Without the extras, lastAction becomes null and the
        // interval falls back to 300000 ms, which is five minutes.
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            if (extras.containsKey("from_action")) {
                lastAction = extras.getString("from_action");
            } else {
                lastAction = null;
            }
            if (extras.containsKey("update_interval")) {
                locationRequest.setInterval(extras.getLong("update_interval"));
            } else {
                locationRequest.setInterval(300000L);

            }
        } else {
            lastAction = null;
            locationRequest.setInterval(300000L);
        }

        // Without Play services no connect or request is made, but the service stays sticky.
        if (!AppUtil.isPlayServicesAvailable(getBaseContext())) {
            return START_STICKY;
        }

        // If the client is disconnected and no attempt is flagged, it connects and onConnected
        // requests updates. If the client is connected, updates are requested directly. If it is
        // connecting with an attempt flagged, nothing happens here and the pending callback does
        // the request.
        if (!apiClient.isConnected() && !requestingUpdates) {
            createApiClient();

            if (!apiClient.isConnected() || (!apiClient.isConnecting() && !requestingUpdates)) {
                requestingUpdates = true;
                apiClient.connect();
            }
        } else if (apiClient.isConnected()) {
            // Requesting again with the same listener replaces its earlier request, so a changed
            // interval takes effect.
            onConnected(null);
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        requestingUpdates = false;

        // Skipped entirely without Play services, in which case the client is left as it is.
        if (AppUtil.isPlayServicesAvailable(getBaseContext())) {
            if (apiClient != null && apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
            if (apiClient != null) {
                apiClient.disconnect();

                apiClient = null;
            }
        }

        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // For example, a start with from_action "pull_down_to_refresh" sends
        // REFRESH_STORES_LIST_ACTION and logs "refresh_stores_list". Any other action, including
        // null, goes to the last branch.
        if ("pull_down_to_refresh".equals(lastAction)) {
            Intent refresh = new Intent(StampoActivity.REFRESH_STORES_LIST_ACTION);
            LocalBroadcastManager.getInstance(this).sendBroadcast(refresh);
            AnalyticsTracker.getInstance().logEvent("refresh_stores_list");
        } else if ("click_my_location_button".equals(lastAction)) {
            Intent refresh = new Intent(PlaceMapFragment.REDRAW_MARKERS_ACTION);
            LocalBroadcastManager.getInstance(this).sendBroadcast(refresh);
            AnalyticsTracker.getInstance().logEvent("redraw_map_markers");
        } else {
            // A stored "paused_for_qr_scan" of true suppresses one store-list refresh. The flag is
            // then reset to false whatever its value, so the next fix refreshes again.
            boolean scanningState =
                    Boolean.parseBoolean(SettingsStore.getValue(this,
                                                                       "paused_for_qr_scan",
                                                                       Boolean.toString(false)));
            if (!scanningState) {
                Intent refresh = new Intent(StampoActivity.REFRESH_STORES_LIST_ACTION);
                LocalBroadcastManager.getInstance(this).sendBroadcast(refresh);
            }
            SettingsStore.putValue(this, "paused_for_qr_scan",
                                          Boolean.toString(false));
        }

        // Updates stop after each handled fix, and the next onStartCommand requests them again.
        if (apiClient != null) LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Clearing the flag lets the next start try to connect again.
        requestingUpdates = false;
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (apiClient != null && locationRequest != null) {
            // Both the fine and the coarse permission must be granted; otherwise no request is
            // made and no error is reported.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Builds and connects a new client only when the field is null; when onCreate's client exists,
     * it does nothing.
     */
    private void createApiClient() {
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(getApplicationContext())
                                    .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                                    .addApi(LocationServices.API)
                                    .build();
            apiClient.connect();

            ((StampoApplication)getApplicationContext()).setSessionInfo(apiClient);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onTaskRemoved(Intent rootIntent) {
        // Stops the service when its task is removed, for example when the app is swiped out of
        // the recents list.
        stopSelf();
    }

    public class LocalBinder extends Binder {

    }
}
