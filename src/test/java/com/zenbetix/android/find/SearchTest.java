/*
 * Drives SearchActivity as started from the main screen's search button. The start intent is
 * captured once in @Before, and each open() builds a new activity from it. search() types a
 * keyword, lets the pause pass on the main looper and waits for the expected count. Result rows
 * are SearchResultItem objects, and their type decides which detail screen a click starts. The
 * tests also check that the last search comes back on reopening but not after a restart, and that
 * scrolling loads a second page.
 */
package com.zenbetix.android.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.zenbetix.android.AppTest;
import com.zenbetix.android.R;
import com.zenbetix.android.model.SearchResultItem;
import com.zenbetix.android.ui.PlaceDetailActivity;
import com.zenbetix.android.ui.ProgramDetailActivity;
import com.zenbetix.android.ui.SearchActivity;
import com.zenbetix.android.ui.StampoActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Search from the main screen's action bar: results by keyword, details, paging, the last search kept. */
public class SearchTest extends AppTest {
    /**
     * The same intent backs every open(), so reopening behaves like pressing the button again.
     */
    private Intent searchIntent;

    @Before
    public void openSearchFromTheActionBar() {
        signIn("alice@example.com", "alice-pass-1");
        StampoActivity main = launch();
        main.getSupportActionBar().getCustomView().findViewById(R.id.btn_search).performClick();
        searchIntent = shadowOf(main).getNextStartedActivity();
    }

    private SearchActivity open() {
        return Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();
    }

    /** Types a keyword; the search runs once typing has stopped for 500 ms. */
    private static ListView search(SearchActivity search, String keyword, int expected) {
        ((EditText) search.findViewById(R.id.search)).setText(keyword);
        // Advances the main looper's clock by the 500 ms pause, so the search fires without a real
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ListView list = search.findViewById(R.id.search_result);
        waitFor(() -> list.getAdapter().getCount() == expected);
        settle();
        // The list is laid out at 320 by 400 so its rows exist as child views.
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        return list;
    }

    private static SearchResultItem row(ListView list, int i) {
        return (SearchResultItem) list.getAdapter().getItem(i);
    }

    private static Intent click(SearchActivity search, ListView list, int i) {
        shadowOf(list).performItemClick(i);
        return shadowOf(search).getNextStartedActivity();
    }

    @Test
    public void keywordListsPlacesAndProgramsThatOpenTheirDetailAndIsKeptForNextTime() {
        SearchActivity search = open();
        ListView list = search(search, "ramen", 3);
        assertEquals("Nihonbashi Ramen", row(list, 0).getName());
        // Type -1 is a place, which opens PlaceDetailActivity by id. Type 4 opens
        // ProgramDetailActivity by card_id. Type 6 opens the same place, 203, as row 0.
        assertEquals(-1, row(list, 0).getType());
        assertEquals(4, row(list, 1).getType());
        assertEquals(6, row(list, 2).getType());

        Intent place = click(search, list, 0);
        assertEquals(PlaceDetailActivity.class.getName(), place.getComponent().getClassName());
        assertEquals(203L, place.getLongExtra("id", 0));
        Intent coupon = click(search, list, 1);
        assertEquals(ProgramDetailActivity.class.getName(), coupon.getComponent().getClassName());
        assertEquals(104L, coupon.getLongExtra("card_id", 0));
        Intent card = click(search, list, 2);
        assertEquals(PlaceDetailActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(203L, card.getLongExtra("id", 0));

        // Cancel finishes the screen. Reopening restores the keyword and its three results without
        // typing again.
        search.findViewById(R.id.search_cancel).performClick();
        assertTrue(search.isFinishing());
        search = open();
        assertEquals("ramen", ((EditText) search.findViewById(R.id.search)).getText().toString());
        list = search.findViewById(R.id.search_result);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Ramen Step-up Card", row(list, 2).getName());

        search.findViewById(R.id.search_cancel).performClick();

        restart(); // the next process starts search afresh
        search = open();
        // After the restart the field and list start empty, and searching works again, including
        // for a keyword that has no results.
        assertEquals("", ((EditText) search.findViewById(R.id.search)).getText().toString());
        assertEquals(0, ((ListView) search.findViewById(R.id.search_result)).getAdapter().getCount());
        search(search, "ramen", 3);
        search(search, "no such shop", 0);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        // Builds 25 places with ids 301 to 325, named Kiosk 1 to Kiosk 25. A comma goes before
        // every entry except the first, so i = 1 gives {"id":301,"name":"Kiosk 1",...}.
        StringBuilder places = new StringBuilder("{\"places\":[");
        for (int i = 1; i <= 25; i++) {
            places.append(i > 1 ? "," : "").append("{\"id\":").append(300 + i).append(",\"name\":\"Kiosk ").append(i)
                    .append("\",\"latitude\":35.68,\"longitude\":139.76}");
        }
        backend.patch(places.append("]}").toString());
        SearchActivity search = open();
        // The first page holds 20 of the 25 places.
        ListView list = search(search, "kiosk", 20);
        // Each step selects row i and lays the list out again, moving the visible rows down until
        // row 19, the end of the page, is reached.
        for (int i = 0; i < 20; i++) {
            list.setSelection(i);
            list.measure(0, 0);
            list.layout(0, 0, 320, 400);
        }
        // The second page appends the remaining 5 places after the first 20.
        waitFor(() -> list.getAdapter().getCount() == 25);
        assertEquals("Kiosk 25", row(list, 24).getName());
    }
}
