/*
 * Tests the stores tab of the main screen with the user at Tokyo Station. The first test checks
 * rows ordered nearest first, with distance, category and a two-digit number. It also checks map
 * pins numbered to match, a tap opening a place, and scrolling that loads the next page. The
 * second test follows the empty-state button through the missing permission and then location
 * turned off. The third checks the category filter from the user's saved categories.
 */
package com.zenbetix.android.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenbetix.android.R;
import com.zenbetix.android.ui.PlaceDetailActivity;
import com.zenbetix.android.ui.StampoActivity;
import com.zenbetix.android.util.SettingsStore;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class StoresTabTest extends LocatedAppTest {
    @Test
    public void storesTabListsPlacesNearestFirstWithNumberedPinsAndPages() throws Exception {
        // 5 seed places and 22 extras make the 27 reached after paging below.
        addPlaces(22);
        StampoActivity main = startAtTokyoStation(true);
        ListView list = main.findViewById(R.id.place_list_view);
        waitFor(() -> list.getCount() == 21);
        tab(main, 0);
        View first = list.getChildAt(0);
        assertEquals("Marunouchi Cleaners", text(first, R.id.place_name));
        // The first pin, at 35.68,139.764, is 0.0012° south (about 133 m) and 0.0031° west (about
        // 280 m at this latitude) of the fix, which rounds to 310 m.
        assertEquals("310 m", text(first, R.id.place_distance));
        assertEquals("Services", text(first, R.id.place_categories));
        assertEquals("Kanda Coffee Yaesu", text(list.getChildAt(1), R.id.place_name));
        // Row numbers are zero-padded to two digits, while pin titles are plain: "1" for the
        // first.
        assertEquals("02", text(list.getChildAt(1), R.id.place_number_label));
        later(1000);
        List<Marker> pins = pins(map((Fragment) ReflectionHelpers.getField(main, "storesFragment")));
        // One pin per laid-out row, so the pins follow the rows on screen.
        assertEquals(list.getChildCount(), pins.size());
        assertEquals("1", pins.get(0).getTitle());
        assertEquals(new LatLng(35.68, 139.764), pins.get(0).getPosition());

        list.performItemClick(list.getChildAt(1), 1, 0);
        assertEquals(204L, started(main, PlaceDetailActivity.class).getLongExtra("id", 0));

        // Scrolling near the end of the first page loads the next one; the list reaches all 27
        // with no footer, and the queried column holds 27 values.
        list.setSelection(19);
        waitFor(() -> list.getCount() == 27 && list.getFooterViewsCount() == 0);
        assertEquals(27, column("v", "a").size());
    }

    @Test
    public void withoutPermissionOrLocationTheTabSaysHowToTurnItOn() {
        // No location permission is granted, so the tab opens in its empty state with the
        // permission prompt.
        StampoActivity main = startAtTokyoStation(false);
        tab(main, 0);
        View tab = ((Fragment) ReflectionHelpers.getField(main, "storesFragment")).getView();
        View button = tab.findViewById(R.id.empty_list_permission_button);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.empty_list_layout).getVisibility());
        assertEquals(main.getString(R.string.place_list_no_location_permission), text(tab, R.id.empty_list_text_view));
        button.performClick();
        assertEquals(50, shadowOf(main).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Robolectric does not call back after a permission request, so the test grants the
        // permissions and delivers the result itself with the same request code.
        main.onRequestPermissionsResult(50, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED });
        settle();
        assertEquals(main.getString(R.string.place_list_empty), text(tab, R.id.empty_list_text_view));
        assertEquals(View.GONE, button.getVisibility());

        // performClick runs the listener even though the button is now GONE; with location off,
        // the click shows a dialog with location instructions instead.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        button.performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(main.getString(R.string.location_instructions_kitkat),
                text(prompt.getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void categoryFilterKeepsOnlyThePlacesOfTheChosenCategories() {
        // Backend user 1 is given categories "11" and the filter is switched on before launch, so
        // the first load is already filtered.
        backend.patch("{\"users\": {\"1\": {\"categories\": \"11\"}}}");
        SettingsStore.putValue(app, "category_filter_enabled", "true");
        StampoActivity main = startAtTokyoStation(true);
        ListView list = main.findViewById(R.id.place_list_view);
        // Of the five seed places only two pass the filter, still nearest first.
        waitFor(() -> list.getCount() == 2);
        assertEquals("Kanda Coffee Yaesu", text(list.getChildAt(0), R.id.place_name));
        assertEquals("Kanda Coffee", text(list.getChildAt(1), R.id.place_name));
    }
}
