/*
 * Runs the stores tab map and the full-screen map activity under Robolectric, with no real map
 * drawn. User gestures are played by fetching the listener the app stored on the GoogleMap object
 * and calling it by hand. The first test follows one visit: pins fit the view, the my-location
 * button starts the background location service, and panning offers a new search. It then opens a
 * place from its info window and checks that leaving the map makes the main screen reload. The
 * second test checks the walking route drawn in a place's detail.
 */
package com.zenbetix.android.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.zenbetix.android.R;
import com.zenbetix.android.service.BackgroundLocationService;
import com.zenbetix.android.ui.PlaceDetailActivity;
import com.zenbetix.android.ui.StampoActivity;
import com.zenbetix.android.ui.StampoMapActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class MapScreenTest extends LocatedAppTest {
    /** What the map calls when the user acts on it: the listener the app set. */
    static <T> T listener(GoogleMap map, String name) {
        // Reads the named field off the map by reflection; the type parameter is inferred from the
        // caller's cast, so a wrong cast fails only at that call site with a ClassCastException.
        return ReflectionHelpers.getField(map, name);
    }

    @Test
    public void mapScreenPinsThePlacesOpensThemAndSearchesWhereTheUserLooks() throws Exception {
        // 22 extra places plus the seed ones give 27 places in all; the main list is awaited at 21
        // entries before the map is opened.
        addPlaces(22);
        StampoActivity main = startAtTokyoStation(true);
        ListView list = main.findViewById(R.id.place_list_view);
        waitFor(() -> list.getCount() == 21);
        tab(main, 0);
        // Tapping the small map in the stores tab is played through its click listener.
        // Robolectric only records the intent that this starts, so the test builds
        // StampoMapActivity from it itself.
        Fragment stores = ReflectionHelpers.getField(main, "storesFragment");
        ((GoogleMap.OnMapClickListener) listener(map(stores), "onMapClickListener")).onMapClick(new LatLng(LAT, LNG));
        Intent open = started(main, StampoMapActivity.class);
        StampoMapActivity screen = Robolectric.buildActivity(StampoMapActivity.class, open).setup().get();
        later(2000);
        Fragment fragment = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_map_container);
        GoogleMap map = map(fragment);
        // Only 20 of the places get pins here, and each of them must lie inside the camera's
        // visible bounds.
        assertEquals(20, pins(map).size());
        LatLngBounds shown = map.getProjection().getVisibleRegion().latLngBounds;
        for (Marker pin : pins(map)) {
            assertTrue(shown.contains(pin.getPosition()));
        }

        // A false return leaves the map to do its default, centring on the user; the next line
        // plays that default.
        if (!((GoogleMap.OnMyLocationButtonClickListener) listener(map, "onMyLocationButtonClickListener")).onMyLocationButtonClick()) {
            map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(LAT, LNG))); // the map's own response
        }
        later(1000);
        // Other services started on the way are skipped; if the background location service never
        // started, the queue runs dry and the loop ends with an exception on null.
        Intent service = shadowOf(app).getNextStartedService();
        while (!service.getComponent().getClassName().equals(BackgroundLocationService.class.getName())) {
            service = shadowOf(app).getNextStartedService();
        }
        assertEquals("click_my_location_button", service.getStringExtra("from_action"));

        // 35.711 is where "Extra 21" lies: 35.69 + 21 × 0.001. Moving the camera there is what
        // makes the search-again button show.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(35.711, 139.78)));
        View again = screen.findViewById(R.id.map_search_again);
        assertEquals(View.VISIBLE, again.getVisibility());
        again.performClick();
        // The search is awaited until the place under the new centre appears in the queried
        // column. Marunouchi Cleaners, the nearest place to Tokyo Station, must then be gone from
        // it.
        waitFor(() -> column("v", "b").contains("Extra 21"));
        later(2000);
        assertFalse(column("v", "b").contains("Marunouchi Cleaners"));
        Marker far = null;
        // The last pin titled "Extra 21" is kept; far stays null if no pin has that title.
        for (Marker pin : pins(map)) {
            far = "Extra 21".equals(pin.getTitle()) ? pin : far;
        }
        // Same listener pattern as the my-location button: on false the map would open the
        // marker's info window itself.
        if (!((GoogleMap.OnMarkerClickListener) listener(map, "onMarkerClickListener")).onMarkerClick(far)) {
            far.showInfoWindow();
        }
        View window = ((GoogleMap.InfoWindowAdapter) listener(map, "infoWindowAdapter")).getInfoContents(far);
        assertEquals("Extra 21", text(window, R.id.place_name));
        ((GoogleMap.OnInfoWindowClickListener) listener(map, "onInfoWindowClickListener")).onInfoWindowClick(far);
        // Place ids from addPlaces are 900 + i, so "Extra 21" is 921.
        assertEquals(921L, started(screen, PlaceDetailActivity.class).getLongExtra("id", 0));

        // Leaving the map returns RESULT_OK with refresh_place_list set. Robolectric does not
        // carry results between activities, so the test hands the result to main itself and waits
        // for the places around the user to come back.
        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("refresh_place_list", false));
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        waitFor(() -> column("v", "b").contains("Marunouchi Cleaners"));
    }

    @Test
    public void placeDetailShowsTheWalkingRouteFromTheUserToThePlace() {
        StampoActivity main = startAtTokyoStation(true);
        ListView list = main.findViewById(R.id.place_list_view);
        // With no extra places the list holds the five seed places; the first row tapped is the
        // nearest.
        waitFor(() -> list.getCount() == 5);
        tab(main, 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        PlaceDetailActivity detail = Robolectric.buildActivity(PlaceDetailActivity.class,
                started(main, PlaceDetailActivity.class)).setup().get();
        later(1000);
        Fragment shown = detail.getSupportFragmentManager().findFragmentById(R.id.place_detail_container);
        // the place's pin waits for its image, as a user waits; the camera moves to it 1.5 s after the pins
        waitFor(() -> ReflectionHelpers.getField(shown, "routeMarker") != null);
        later(2000);
        GoogleMap route = map(shown);
        // The first, nearest place sits at this point, about 310 m from the fix.
        LatLng place = new LatLng(35.68, 139.764);
        assertEquals(1, pins(route).size());
        assertEquals(place, pins(route).get(0).getPosition());
        assertEquals(place, route.getCameraPosition().target);
        // The first polyline drawn must run from the user's GPS fix to the place, so only its two
        // ends are compared.
        List<Object> lines = ReflectionHelpers.getField(route, "polylines");
        List<LatLng> points = ReflectionHelpers.getField(lines.get(0), "points");
        assertEquals(new LatLng(LAT, LNG), points.get(0));
        assertEquals(place, points.get(points.size() - 1));
    }
}
