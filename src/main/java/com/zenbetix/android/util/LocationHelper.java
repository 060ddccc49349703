/*
 * Persists the last known location as four string entries in SettingsStore and rebuilds a Location
 * from them. On read, each missing entry falls back to a fixed value on its own, so a partial save
 * still yields a Location. Values are written with String.valueOf so that the parse calls on read
 * can read them back.
 */
package com.zenbetix.android.util;

import android.content.Context;
import android.location.Location;

import java.util.HashMap;
import java.util.Map;

public final class LocationHelper {

    public static Location getLastLocation(Context context) {
        Location lastLocation = new Location("lastLocation");
        Map<String, String> values = SettingsStore.getValues(context,
                new String[]{
                        "last_latitude", "last_longitude",
                        "last_accuracy", "last_timestamp"
                });
        lastLocation.setLatitude(values.containsKey("last_latitude") ?
            Double.parseDouble(values.get("last_latitude")) : 35.6895d);
        lastLocation.setLongitude(values.containsKey("last_longitude") ?
                Double.parseDouble(values.get("last_longitude")) : 139.6917d);
        lastLocation.setAccuracy(values.containsKey("last_accuracy") ?
                Float.parseFloat(values.get("last_accuracy")) : 10.0f);
        // A missing timestamp gives time 0, not the current time.
        lastLocation.setTime(values.containsKey("last_timestamp") ?
                Long.parseLong(values.get("last_timestamp")) : 0);
        return lastLocation;
    }

    public static void saveLastLocation(Context context, Location location, boolean async) {
        if (context == null || location == null) return ;
        Map<String, String> values = new HashMap<>(4);
        values.put("last_latitude", String.valueOf(location.getLatitude()));
        values.put("last_longitude", String.valueOf(location.getLongitude()));
        values.put("last_accuracy", String.valueOf(location.getAccuracy()));
        values.put("last_timestamp", String.valueOf(location.getTime()));
        // The async path posts to a Handler on the calling thread, so that thread needs a Looper;
        // the sync path writes before returning.
        if (async) SettingsStore.putValuesAsync(context, values);
        else SettingsStore.putValues(context, values);
    }
}
