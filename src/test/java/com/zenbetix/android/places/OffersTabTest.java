/*
 * Tests the offers tab of the main screen against the three seed offers. The first test checks the
 * rows and their expiry labels, and the tab badge that counts unopened offers. It then opens one
 * offer and shows that the badge drops by one after a refresh, once the backend records the
 * opening. The second test makes every program private on the server and then goes offline. After
 * a relaunch the offers saved before still show.
 */
package com.zenbetix.android.places;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenbetix.android.R;
import com.zenbetix.android.ui.ProgramDetailActivity;
import com.zenbetix.android.ui.StampoActivity;
import com.zenbetix.android.util.SettingsStore;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class OffersTabTest extends LocatedAppTest {
    static ListView offers(StampoActivity main) {
        // The fragment's view exists only once the tab has been created, so this is called after
        // startAtTokyoStation returns.
        return ((Fragment) ReflectionHelpers.getField(main, "offersFragment")).getView().findViewById(R.id.program_list_view);
    }

    static String badge(StampoActivity main) {
        // The title indicator keeps its badge text views in a SparseArray; this reads the one
        // stored at key 1.
        SparseArray<TextView> badges = ReflectionHelpers.getField(main.findViewById(R.id.title_indicator), "badges");
        return badges.get(1).getText().toString();
    }

    /** The row of an offer, by its name. */
    static View row(ListView list, String name) {
        // Only laid-out children are searched, so an offer scrolled out of view gives null, as
        // does an unknown name.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.name))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void offersTabListsTheOffersWithExpiryAndCountsTheUnopened() {
        StampoActivity main = startAtTokyoStation(true);
        ListView list = offers(main);
        // Waiting for a named row as well as the count makes sure the rows are bound to their
        // data, not just inflated.
        waitFor(() -> list.getChildCount() == 3 && row(list, "Ramen Topping Coupon") != null);
        assertEquals("Expires 2100/01/01", text(row(list, "Ramen Topping Coupon"), R.id.expires_at));
        // All three seed offers start unopened.
        assertEquals("3", badge(main));

        View voucher = row(list, "Lunch Voucher");
        list.performItemClick(voucher, list.indexOfChild(voucher), 0);
        Intent open = started(main, ProgramDetailActivity.class);
        // The offers tab opens program 107 and passes referer 5.
        assertEquals(107L, open.getLongExtra("card_id", 0));
        assertEquals(5, open.getIntExtra("referer", 0));
        // Building the detail activity is what reports the opening; the backend then holds a card
        // for Alice and program 107.
        Robolectric.buildActivity(ProgramDetailActivity.class, open).setup();
        waitFor(() -> backend.card("alice@example.com", 107) != null);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(main, "offersFragment")).onRefresh();
        // After the refresh one offer fewer is unopened: 3 becomes 2.
        waitFor(() -> "2".equals(badge(main)));
    }

    @Test
    public void withoutNetworkTheOffersKeptForOfflineShow() throws Exception {
        StampoActivity main = startAtTokyoStation(true);
        ListView list = offers(main);
        // The second condition waits for three values in the queried column, so the offers are
        // stored locally before the server data changes.
        waitFor(() -> list.getChildCount() == 3 && column("ii", "g").size() == 3);
        // With every seed program made non-public, the next online refresh lists none.
        JSONArray programs = seed("programs");
        for (int i = 0; i < programs.length(); i++) {
            programs.getJSONObject(i).put("public", false);
        }
        backend.patch("{\"programs\":" + programs + "}");
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(main, "offersFragment")).onRefresh();
        // As a user does, waits until the list has loaded (its details too) before going offline.
        View progress = ((Fragment) ReflectionHelpers.getField(main, "offersFragment")).getView().findViewById(R.id.progress_bar);
        // Going offline only after the progress bar hides makes sure the empty online load,
        // details included, has finished.
        waitFor(() -> list.getChildCount() == 0 && progress.getVisibility() == View.GONE);

        offline(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(main, "offersFragment")).onRefresh();
        // The refresh fails offline; the stored "connectivity" setting turning "false" shows the
        // app noticed.
        waitFor(() -> "false".equals(SettingsStore.getValue(app, "connectivity", null)));
        main.finish();
        // A fresh main screen, offline, still lists the three offers with their expiry, taken from
        // what was kept locally, though the server now lists none.
        ListView kept = offers(launch());
        waitFor(() -> kept.getChildCount() == 3);
        assertEquals("Expires 2100/01/01", text(row(kept, "Ramen Topping Coupon"), R.id.expires_at));
    }
}
