/*
 * Tests PlaceDetailActivity opened from the stores tab. openFromStoresTab signs in at Tokyo
 * Station, waits for the list, and scrolls to and taps the row whose tag holds the place id. It
 * then builds the detail activity from the recorded intent and waits for loading to end. One test
 * checks the place's texts, its related places with paging, and the coupon button. The other
 * checks that the catalogue star adds the program to Alice's cards.
 */
package com.zenbetix.android.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenbetix.android.R;
import com.zenbetix.android.ui.PlaceDetailActivity;
import com.zenbetix.android.ui.ProgramDetailActivity;
import com.zenbetix.android.ui.StampoActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PlaceDetailTest extends LocatedAppTest {
    /** Opens a place from the stores tab the way the user does: scrolls to its row and taps it. */
    PlaceDetailActivity openFromStoresTab(long placeId) {
        // The list must be filled with no footer left before scrolling, so the rows are final.
        StampoActivity main = startAtTokyoStation(true);
        ListView list = main.findViewById(R.id.place_list_view);
        waitFor(() -> list.getCount() > 0 && list.getFooterViewsCount() == 0);
        tab(main, 0);
        // Scrolling to position 4 lays out the rows the tests look for; only laid-out children are
        // searched below, and the adapter position is the first visible position plus the child
        // index.
        list.setSelection(4);
        settle();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The tag must be a Long equal to the id; a tag of another numeric type would never
            // match and nothing would be tapped.
            if (Long.valueOf(placeId).equals(list.getChildAt(i).getTag(R.id.tag_place_id))) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
            }
        }
        PlaceDetailActivity detail = Robolectric.buildActivity(PlaceDetailActivity.class,
                started(main, PlaceDetailActivity.class)).setup().get();
        waitFor(() -> detail.findViewById(R.id.loading_indicator_layout).getVisibility() == View.GONE);
        later(1000);
        return detail;
    }

    @Test
    public void placeDetailShowsThePlaceItsRelatedPlacesAndItsPrograms() throws Exception {
        // The first seed program is given ten places: 201, 204 and the extras 900 to 907 made by
        // addPlaces(8) below.
        JSONArray programs = seed("programs");
        JSONArray at = new JSONArray().put(201).put(204);
        for (int i = 0; i < 8; i++) {
            at.put(900 + i);
        }
        programs.getJSONObject(0).put("place_ids", at);
        backend.patch("{\"programs\":" + programs + "}");
        addPlaces(8);
        PlaceDetailActivity detail = openFromStoresTab(201);
        View page = ((ViewGroup) detail.findViewById(R.id.store_images)).getChildAt(0);
        assertEquals("Kanda Coffee", text(page, R.id.place_name));
        assertEquals("A free coffee for 5 stamps.", text(page, R.id.deal_description));
        assertEquals("Cafe", text(page, R.id.place_category));
        assertEquals("2 friends like this store", text(detail.getWindow().getDecorView(), R.id.friends));
        assertTrue(detail.getSupportFragmentManager().findFragmentById(R.id.place_program) != null);

        ViewGroup related = detail.findViewById(R.id.related_places);
        // After load more, the ten children fit a header plus the nine places other than Kanda
        // Coffee, with no load-more row left; "Extra 7" is last.
        assertEquals(5, related.getChildCount()); // header, three places, load more
        assertEquals("Kanda Coffee Yaesu", text(related.getChildAt(1), R.id.summary_place_name));
        related.findViewById(R.id.load_more_button).performClick();
        waitFor(() -> related.getChildCount() == 10);
        assertEquals("Extra 7", text(related.getChildAt(9), R.id.summary_place_name));

        detail.findViewById(R.id.btn_coupon).performClick();
        Intent coupon = started(detail, ProgramDetailActivity.class);
        // The coupon button opens the program as card 107.
        assertEquals(107L, coupon.getLongExtra("card_id", 0));
    }

    @Test
    public void catalogueStarAddsTheProgramToMyStuff() {
        // Place 202's program is not yet among Alice's cards, so its star is shown.
        PlaceDetailActivity detail = openFromStoresTab(202);
        View star = detail.findViewById(R.id.card_add);
        assertEquals(View.VISIBLE, star.getVisibility());
        star.performClick();
        // The star both opens program 102 and adds it. The test then waits for the backend to mark
        // it added and for the star to hide.
        assertEquals(102L, started(detail, ProgramDetailActivity.class).getLongExtra("card_id", 0));
        waitFor(() -> backend.card("alice@example.com", 102) != null
                && backend.card("alice@example.com", 102).get("added").getAsBoolean());
        waitFor(() -> detail.findViewById(R.id.card_add) != null
                && detail.findViewById(R.id.card_add).getVisibility() == View.GONE);
        // Place id 202 must then appear in column a of the my_card_map_marker table.
        assertTrue(column("my_card_map_marker", "a").contains("202"));
    }
}
