/*
 * Tests ProgramDetailActivity opened from the cards list, from an offer and from a notification.
 * The helpers build the activity from an intent and give it 600 ms. The first test covers points,
 * ranks, a program's inline place and its place list. The second test stars and unstars a coupon
 * and follows the coupon count in My Stuff. The third opens a program missing locally, fetched
 * from the backend, and follows the back path from a notification. Offline, it checks that the
 * opening is queued in a local table.
 */
package com.zenbetix.android.programs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.ui.PlaceDetailActivity;
import com.zenbetix.android.ui.ProgramDetailActivity;
import com.zenbetix.android.ui.ProgramListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Program detail: from the list, from an offer or a notification, online and offline. */
public class ProgramDetailTest extends ProgramsBase {
    static ProgramDetailActivity detail(Intent intent) {
        // Each call builds a new activity instance, even for the same intent.
        ProgramDetailActivity detail = Robolectric.buildActivity(ProgramDetailActivity.class, intent).setup().get();
        later(600);
        return detail;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the label of the coupons item on the main screen, which carries the coupon count.
     */
    String coupons() {
        return ((TextView) main.findViewById(R.id.coupons_item).findViewById(R.id.label)).getText().toString();
    }

    @Test
    public void cardsFromTheListShowTheirStampsRanksAndPlaces() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        start("\"101\":{\"added\":true,\"count\":1},\"102\":{\"added\":true,\"count\":6}," + STAMPED);
        ListView rows = open(R.id.cards_item);
        // The row for program 102 is found by id; the list's hosting activity records the detail
        // intent started by the tap.
        rows.performItemClick(row(rows, 102), 1, 1);
        ProgramDetailActivity membership = detail(shadowOf((Activity) rows.getContext()).getNextStartedActivity());
        // Program 102 was given a count of 6, shown as the total points with "Silver" as the title
        // of the second rank.
        assertEquals("Total: 6 points", text(membership, R.id.total_count));
        assertEquals("Silver", ((TextView) ((ViewGroup) membership.findViewById(R.id.program_rank_layout)).getChildAt(1)
                .findViewById(R.id.rank_title)).getText().toString());
        // its one place, inline
        View place = membership.findViewById(R.id.program_places).findViewById(R.id.card_place);
        // With one place the program shows it inline instead of as a list; tapping it opens place
        // 202.
        assertEquals("Ginza Books", ((TextView) place.findViewById(R.id.summary_place_name)).getText().toString());
        place.performClick();
        Intent placeDetail = shadowOf(membership).getNextStartedActivity();
        assertEquals(PlaceDetailActivity.class.getName(), placeDetail.getComponent().getClassName());
        assertEquals(202L, placeDetail.getLongExtra("id", 0));

        // several places: the list holds the program's alone
        rows.performItemClick(row(rows, 101), 0, 0);
        // Program 101 has two places, so they show as a list holding that program's places alone,
        // tapping the second opening place 204.
        ProgramDetailActivity coffee = detail(shadowOf((Activity) rows.getContext()).getNextStartedActivity());
        ListView places = coffee.findViewById(R.id.program_places).findViewById(R.id.place_list_view);
        waitFor(() -> places.getCount() == 2);
        assertEquals("Kanda Coffee", ((TextView) places.getChildAt(0).findViewById(R.id.place_name)).getText().toString());
        assertEquals("Kanda Coffee Yaesu", ((TextView) places.getChildAt(1).findViewById(R.id.place_name)).getText().toString());
        places.performItemClick(places.getChildAt(1), 1, 0);
        assertEquals(204L, shadowOf(coffee).getNextStartedActivity().getLongExtra("id", 0));

        rows.performItemClick(row(rows, 106), 2, 2);
        ProgramDetailActivity stamps = detail(shadowOf((Activity) rows.getContext()).getNextStartedActivity());
        assertEquals("Ramen Step-up Card", text(stamps, R.id.stamp_card_program_name));
        // Program 106 shows "3 of 6 stamps" and three rank rows.
        assertEquals("3 of 6 stamps", text(stamps, R.id.total_count));
        assertEquals(3, ((ViewGroup) stamps.findViewById(R.id.program_rank_layout)).getChildCount());
    }

    @Test
    public void couponIsAddedAndRemovedWithItsStarAndMyStuffFollows() {
        // Program 104 is changed in the backend state before start, so the app loads it with the
        // single image page.
        for (JsonElement p : backend.state().getAsJsonArray("programs")) {
            if (p.getAsJsonObject().get("id").getAsLong() == 104) {
                // one image page (no path, so nothing is fetched): the page carries the star
                JsonArray images = new JsonArray();
                // An empty path gives one image page, which is where the star button sits.
                images.add("");
                p.getAsJsonObject().add("image_paths", images);
            }
        }
        start("");
        // as the offers list opens an offer
        Intent offer = new Intent(app, ProgramDetailActivity.class).putExtra("card_id", 104L).putExtra("referer", 5);
        // The intent mirrors the offers list: card 104 with referer 5. Clicking the star must make
        // the backend mark the card added.
        detail(offer).findViewById(R.id.deal_add).performClick();
        waitFor(() -> backend.card(ALICE, 104) != null && backend.card(ALICE, 104).has("added")
                && backend.card(ALICE, 104).get("added").getAsBoolean());
        // The pause lets delayed work run before the coupon label on the main screen is awaited.
        later(1100);
        waitFor(() -> coupons().equals("Coupons (1)"));
        // Locally the program must be added exactly once after the star click.
        assertEquals(1, added(104));

        // A fresh detail screen for the same offer shows the star again; clicking it now removes
        // the program on the backend and locally.
        detail(offer).findViewById(R.id.deal_add).performClick();
        waitFor(() -> !backend.card(ALICE, 104).get("added").getAsBoolean());
        later(1100);
        waitFor(() -> coupons().equals("Coupons (0)"));
        assertEquals(0, added(104));
    }

    @Test
    public void programMissingLocallyIsFetchedAndOfflineItsOpeningIsQueued() {
        signIn(ALICE, "alice-pass-1");
        // as the notification of a nearby program opens it
        Intent notified = new Intent(app, ProgramDetailActivity.class).putExtra("card_id", 105L).putExtra("referer", 3);
        // Program 105 is not stored locally, so it is fetched; the backend then holds an opened
        // card for it.
        ProgramDetailActivity fetched = detail(notified);
        waitFor(() -> backend.card(ALICE, 105) != null);
        assertEquals("Autumn Book Fair", text(fetched, R.id.program_name));
        assertTrue(backend.card(ALICE, 105).get("opened").getAsBoolean());
        // back from a notification goes through the announcements list to the main screen's My Stuff
        fetched.onBackPressed();
        // Back from a notification starts the program list with category 4, and back from that
        // list starts an intent whose action ends in NOTIFICATION_LIST_BACK_PRESSED.
        Intent list = shadowOf(fetched).getNextStartedActivity();
        assertEquals(4, list.getIntExtra("category", 0));
        ProgramListActivity announcements = Robolectric.buildActivity(ProgramListActivity.class, list).setup().get();
        announcements.onBackPressed();
        assertTrue(shadowOf(announcements).getNextStartedActivity().getAction().endsWith(".action.NOTIFICATION_LIST_BACK_PRESSED"));

        offline(true);
        // putExtra changes the same intent, so card 107 is opened offline with referer 3.
        detail(notified.putExtra("card_id", 107L));
        // The opening must be queued in table ff for program 107, with column a at 1 and column f
        // at 3, the same value as the referer extra.
        try (Cursor queued = app.getContentResolver().query(StampoProvider.contentUri("ff"),
                new String[] {"a", "f"}, "c=107", null, null)) {
            assertTrue(queued.moveToFirst());
            assertEquals(1, queued.getInt(0));
            assertEquals(3, queued.getInt(1));
        }
    }
}
