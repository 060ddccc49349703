package com.zenbetix.android.places;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.zenbetix.android.AppTest;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.service.LocationService;
import com.zenbetix.android.ui.StampoActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

/** Alice signed in on a device whose GPS puts her at Tokyo Station, near the seed places. */
abstract class LocatedAppTest extends AppTest {
    static final double LAT = 35.6812, LNG = 139.7671;

    /** Signs in, runs the location request the app made at start, gives the GPS fix and launches. */
    StampoActivity startAtTokyoStation(boolean locationGranted) {
        if (locationGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        signIn("alice@example.com", "alice-pass-1");
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
            if (s.getComponent().getClassName().equals(LocationService.class.getName())) {
                Robolectric.buildIntentService(LocationService.class, s).create().handleIntent();
            }
        }
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle();
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // as after the user's first tap
        return launch();
    }

    /** A list of the backend's seed file, to change and patch back. */
    static JSONArray seed(String key) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")))).getJSONArray(key);
    }

    /** The seed places and n more north-east of Tokyo Station, 1.5 to 3.5 km away ("Extra 0" nearest). */
    static JSONArray addPlaces(int n) throws Exception {
        JSONArray places = seed("places");
        for (int i = 0; i < n; i++) {
            places.put(new JSONObject().put("id", 900 + i).put("name", "Extra " + i)
                    .put("latitude", 35.69 + i * 0.001).put("longitude", 139.78).put("image_paths", new JSONArray()));
        }
        backend.patch("{\"places\":" + places + "}");
        return places;
    }

    static void tab(StampoActivity main, int index) {
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.title_indicator)).getChildAt(0)).getChildAt(index).performClick();
        later(1000);
    }

    /** The next activity of that class started from the given one (others started on the way are skipped). */
    static Intent started(Activity from, Class<?> type) {
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        return null;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static GoogleMap map(Fragment fragment) {
        return ReflectionHelpers.getField(fragment, "map");
    }

    static List<Marker> pins(GoogleMap map) {
        return ReflectionHelpers.getField(map, "markers");
    }

    /** One column of a table or view, in row order. */
    List<String> column(String table, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(StampoProvider.contentUri(table),
                new String[] { column }, null, null, "_id")) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }
}
