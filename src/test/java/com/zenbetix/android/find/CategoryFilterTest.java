/*
 * Runs the category filter against the test backend. The main screen's filter button starts
 * CategoryFilterActivity, where the toggle and the group check boxes shape a selection. Applying
 * it stores the category ids on the user record, which selection() reads back. The outcome is then
 * checked on the filter icon, the stores list and table q. openFilter must come before group(),
 * because only a laid-out list has rows to find.
 */
package com.zenbetix.android.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.zenbetix.android.AppTest;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.ui.CategoryFilterActivity;
import com.zenbetix.android.ui.StampoActivity;
import com.zenbetix.android.util.SettingsStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The category filter from the main screen's action bar: the selection sent, the icon, the stores list. */
public class CategoryFilterTest extends AppTest {
    @Before
    public void signedInHere() {
        // Location permission and a fix stamped with the current time are set up before signing
        // in.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.68);
        here.setLongitude(139.77);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        signIn("alice@example.com", "alice-pass-1");
    }

    private static CategoryFilterActivity openFilter(StampoActivity main) {
        // The click only queues the intent, so the activity is built from it here. The list is
        // then measured and laid out at 320 by 400, because an ExpandableListView has no child
        // rows until layout.
        main.getSupportActionBar().getCustomView().findViewById(R.id.btn_filter).performClick();
        CategoryFilterActivity filter = Robolectric.buildActivity(CategoryFilterActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        ExpandableListView list = filter.findViewById(R.id.category_list);
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        return filter;
    }

    /** The check box of the n-th top category (groups are collapsed: one row each). */
    private static CheckBox group(CategoryFilterActivity filter, int n) {
        ExpandableListView list = filter.findViewById(R.id.category_list);
        // getChildAt counts visible rows, so n is the group index only while every group is
        // collapsed.
        return list.getChildAt(n).findViewById(R.id.category_checkbox);
    }

    /** Applies and waits for the answer: a toast on sending, then one with the outcome. */
    private static void apply(CategoryFilterActivity filter) {
        // The count before the click is the baseline. Two more toasts mean the answer has arrived,
        // whether it was accepted or refused.
        int toasts = ShadowToast.shownToastCount();
        filter.findViewById(R.id.update_filter).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == toasts + 2);
        settle();
    }

    private static boolean filterIconOn(StampoActivity main) {
        ImageButton button = main.getSupportActionBar().getCustomView().findViewById(R.id.btn_filter);
        // The icon state is told by the drawable resource it was created from.
        return shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_filter_on;
    }

    private static List<String> stores(StampoActivity main) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        settle();
        ListView list = main.findViewById(R.id.place_list_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Cursor c) {
                names.add(c.getString(c.getColumnIndexOrThrow("b")));
            }
        }
        return names;
    }

    /** The offers the offers tab lists (table q). */
    private List<Long> offered() {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(StampoProvider.contentUri("q"), new String[] {"a"}, null, null, null)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    private String selection() {
        // This is the categories value on the backend's user record; the tests expect -1 when no
        // filter is set.
        return backend.user("alice@example.com").get("categories").getAsString();
    }

    @Test
    public void deselectingACategoryFiltersTheStoresAndSelectingAllTurnsTheFilterOff() {
        StampoActivity main = launch();
        assertEquals(5, stores(main).size());
        CategoryFilterActivity filter = openFilter(main);
        assertFalse(((CompoundButton) filter.findViewById(R.id.toggle_filter)).isChecked()); // no filter yet

        // The toggle turns the filter on, and clicking group 0 then clears it, leaving the other
        // categories selected.
        filter.findViewById(R.id.toggle_filter).performClick();
        group(filter, 0).performClick(); // Food, with Cafe and Ramen
        apply(filter);
        assertTrue(filter.isFinishing());
        // The ids still selected are sent as a comma list, and the offers in q narrow down to one.
        assertEquals("2,3,21", selection());
        assertTrue(filterIconOn(main));
        waitFor(() -> offered().equals(List.of(105L))); // only the book fair at Ginza Books

        // After a restart the filter is still on, and only two stores are listed.
        restart();
        main = launch();
        assertTrue(filterIconOn(main));
        assertEquals(List.of("Marunouchi Cleaners", "Ginza Books"), stores(main));

        filter = openFilter(main);
        assertFalse(group(filter, 0).isChecked());
        assertTrue(group(filter, 1).isChecked());
        // Re-selecting group 0 selects every category. That sends -1 instead of a full list and
        // stores category_filter_enabled as false.
        group(filter, 0).performClick();
        apply(filter);
        assertEquals("-1", selection());
        assertFalse(filterIconOn(main));
        assertEquals("false", SettingsStore.getValue(app, "category_filter_enabled", null));
    }

    @Test
    public void refusedSelectionKeepsTheScreenAndSwitchingOffSendsNoFilter() {
        StampoActivity main = launch();
        CategoryFilterActivity filter = openFilter(main);
        // The backend now knows only category 1, so the selection sent is refused.
        backend.patch("{\"categories\": [{\"id\": 1, \"name\": \"Food\"}]}");
        filter.findViewById(R.id.toggle_filter).performClick();
        group(filter, 0).performClick();
        apply(filter);
        // On refusal the screen stays open, the latest toast names the unknown id 2, and the
        // selection and icon stay unfiltered.
        assertFalse(filter.isFinishing());
        assertEquals("No category 2.", ShadowToast.getTextOfLatestToast());
        assertEquals("-1", selection());
        assertFalse(filterIconOn(main));

        // Switching the toggle off and applying closes the screen and sends -1 again.
        filter.findViewById(R.id.toggle_filter).performClick();
        apply(filter);
        assertTrue(filter.isFinishing());
        assertEquals("-1", selection());
        assertFalse(filterIconOn(main));
    }
}
