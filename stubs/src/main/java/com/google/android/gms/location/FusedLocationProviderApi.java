// Stand-in for Google Play services' FusedLocationProviderApi, backed by android.location.LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Requests and removals return nothing, while the real API's calls return a PendingResult, so
 * callers here cannot wait on or check a result.
 */
public final class FusedLocationProviderApi {

    /** One registration per listener or PendingIntent; a new request for the same one replaces it. */
    private final Map<Object, Registration> registrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /** The newest of the providers' last known fixes, or null when none has one. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /** Fixes reach the listener on the calling thread's looper (the main looper if it has none). */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        register(client, request, listener, looper);
    }

    /** Each fix is sent with the PendingIntent, in the extra LocationResult reads. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            PendingIntent callbackIntent) {
        register(client, request, callbackIntent, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        locationManager(client);
        unregister(listener);
    }

    public void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        locationManager(client);
        unregister(callbackIntent);
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private synchronized void register(GoogleApiClient client, LocationRequest request, Object target,
            Looper looper) {
        LocationManager manager = locationManager(client);
        unregister(target);
        long untilExpiry = request.expireAt == Long.MAX_VALUE
                ? Long.MAX_VALUE : request.expireAt - SystemClock.elapsedRealtime();
        if (untilExpiry <= 0) {
            return;
        }
        Registration registration = new Registration(client.getContext(), manager, target,
                request.numUpdates, new Handler(looper));
        registrations.put(target, registration);
        List<String> providers = new ArrayList<>();
        // Priority matters only for no-power requests; high, balanced and low-power requests all
        // use every enabled non-passive provider, while the real library picks its sources by
        // priority.
        for (String provider : manager.getProviders(true)) {
            // The passive provider repeats the others' fixes: it serves only no-power requests.
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)
                    == (request.priority == LocationRequest.PRIORITY_NO_POWER)) {
                providers.add(provider);
            }
        }
        for (String provider : providers) {
            // Fixes are asked for at the fastest interval rather than at the request's interval,
            // so updates can come more often than the real library delivers them.
            manager.requestLocationUpdates(provider, request.fastestInterval, 0f, registration, looper);
        }
        if (untilExpiry != Long.MAX_VALUE) {
            registration.handler.postDelayed(registration, untilExpiry);
        }
    }

    private synchronized void unregister(Object target) {
        Registration registration = registrations.remove(target);
        if (registration != null) {
            registration.manager.removeUpdates(registration);
            registration.handler.removeCallbacks(registration);
        }
    }

    /** Forwards LocationManager fixes to one target; as a Runnable it ends an expired request. */
    private final class Registration implements android.location.LocationListener, Runnable {

        final Context context;
        final LocationManager manager;
        final Object target;
        final Handler handler;
        int remaining;

        Registration(Context context, LocationManager manager, Object target, int numUpdates,
                Handler handler) {
            this.context = context;
            this.manager = manager;
            this.target = target;
            this.remaining = numUpdates;
            this.handler = handler;
        }

        @Override
        public void onLocationChanged(Location location) {
            synchronized (FusedLocationProviderApi.this) {
                if (registrations.get(target) != this) {
                    return;
                }
                if (--remaining <= 0) {
                    unregister(target);
                }
            }
            if (target instanceof LocationListener) {
                ((LocationListener) target).onLocationChanged(location);
            } else {
                Intent fix = new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, location);
                try {
                    ((PendingIntent) target).send(context, 0, fix);
                } catch (PendingIntent.CanceledException e) {
                    unregister(target);
                }
            }
        }

        @Override
        public void run() {
            synchronized (FusedLocationProviderApi.this) {
                if (registrations.get(target) == this) {
                    unregister(target);
                }
            }
        }
    }
}
