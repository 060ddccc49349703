/*
 * Drives the My Stuff program lists against the fake backend. Each test seeds the user's cards
 * with start, opens a tile's list with open, and finds rows by program id with row before checking
 * what the list draws or how it changes. Removal goes through a long press, the remove menu item
 * and the confirm dialog. It is checked both on the backend and in the local store through added.
 * Paging and refresh are driven by calling the list fragment's onRefresh directly and clicking the
 * footer view.
 */
package com.zenbetix.android.programs;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenbetix.android.R;
import com.zenbetix.android.ui.FooterView;
import com.zenbetix.android.ui.ProgramListActivity;
import com.zenbetix.android.ui.ProgramListFragment;

import org.junit.Test;

/** My programs list: reached from the My Stuff tiles after the main screen's first sync. */
public class ProgramListTest extends ProgramsBase {
    @Test
    public void cardsListDrawsStampsAndRemovesACard() {
        // Card 102 with a count of 6 is seeded together with STAMPED, whose card 106 carries three
        // stamp records.
        start("\"102\":{\"added\":true,\"count\":6}," + STAMPED);
        ListView rows = open(R.id.cards_item);
        assertEquals(3, rows.getCount());
        ViewGroup stamps = row(rows, 106).findViewById(R.id.custom_stamps);
        int shown = 0;
        // The first child of the stamp area is one line of stamp slots. Six slots are laid out,
        // but only the three stamps from STAMPED are visible, so the loop counts visible children
        // instead of trusting getChildCount.
        ViewGroup line = (ViewGroup) stamps.getChildAt(0);
        for (int i = 0; i < line.getChildCount(); i++) {
            shown += line.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals(6, line.getChildCount());
        assertEquals(3, shown);

        // The long press on position 2 puts the list into the mode whose remove item is clicked
        // next. settle lets the remove_program dialog attach before it is looked up by tag.
        rows.getOnItemLongClickListener().onItemLongClick(rows, row(rows, 106), 2, 2);
        ProgramListActivity list = (ProgramListActivity) rows.getContext();
        list.findViewById(R.id.menu_remove).performClick();
        settle();
        ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("remove_program"))
                .getDialog().findViewById(R.id.remove_yes).performClick();
        // The backend flag flips first. The extra 600 ms lets the local store and the list catch
        // up, and without it the added and row-count checks would race. added(106) reads back 0
        // once the card is removed.
        waitFor(() -> !backend.card(ALICE, 106).get("added").getAsBoolean());
        later(600);
        assertEquals(0, added(106));
        assertEquals(2, rows.getCount());
    }

    @Test
    public void couponListShowsItsRowsAndAnEmptyListItsText() {
        start("\"104\":{\"added\":true}");
        ListView coupons = open(R.id.coupons_item);
        assertEquals("Ramen Topping Coupon",
                ((TextView) row(coupons, 104).findViewById(R.id.program_name)).getText().toString());

        ListView announcements = open(R.id.announcements_item);
        // The empty-list text is not inside the ListView: it is found two parents up, in the
        // layout that holds the list.
        TextView empty = ((View) announcements.getParent().getParent()).findViewById(R.id.empty_list_text_view);
        assertEquals(0, announcements.getCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("You have no announcements yet.", empty.getText().toString());
    }

    @Test
    public void refreshThenFooterLoadsTheNextPage() {
        // Builds 25 cards, ids 601 to 625, the same way cards() does, so the list needs more than
        // its first page of 20 rows.
        StringBuilder programs = new StringBuilder();
        StringBuilder cards = new StringBuilder();
        for (int i = 1; i <= 25; i++) {
            programs.append(i > 1 ? "," : "").append("{\"id\":").append(600 + i).append(",\"type\":3,\"name\":\"Card ")
                    .append(i).append("\",\"description\":\"\",\"icon_path\":\"\",\"starts_at\":1500000000,")
                    .append("\"public\":true,\"barcode\":{\"format\":\"CODE_128\"}}");
            cards.append(i > 1 ? "," : "").append('"').append(600 + i).append("\":{\"added\":true}");
        }
        backend.patch("{\"programs\":[" + programs + "]}");
        start(cards.toString());
        ListView rows = open(R.id.cards_item);
        // The first page shows 20 of the 25 cards, and no footer is attached yet.
        assertEquals(20, rows.getCount());
        assertEquals(0, rows.getFooterViewsCount());

        ProgramListFragment fragment = (ProgramListFragment) ((ProgramListActivity) rows.getContext())
                .getSupportFragmentManager().getFragments().get(0);
        fragment.onRefresh();
        // After onRefresh the adapter's last position is the footer, which is what makes the cast
        // work. The wait ends when the footer's progress indicator is no longer visible.
        FooterView footer = (FooterView) rows.getAdapter().getView(rows.getCount() - 1, null, rows);
        waitFor(() -> footer.findViewById(R.id.footer_progress).getVisibility() != View.VISIBLE);
        later(600);
        // After the refresh there are still 20 real rows plus one footer offering more.
        assertEquals(20, rows.getCount() - rows.getFooterViewsCount());
        assertEquals(1, rows.getFooterViewsCount());

        // Clicking the footer's position loads the next page. The footer goes away once nothing is
        // left, so the count ends at 25 = 20 + 5.
        rows.performItemClick(footer, rows.getCount() - 1, 0);
        waitFor(() -> rows.getFooterViewsCount() == 0);
        later(600);
        assertEquals(25, rows.getCount());
    }

    /** A refresh that fails part-way (a program's survey can't be fetched) leaves the stored cards as they were. */
    @Test
    public void aFailedRefreshKeepsTheStoredCards() {
        backend.patch("{\"programs\":[" + cards(3, "") + "]}");
        start("\"601\":{\"added\":true},\"602\":{\"added\":true},\"603\":{\"added\":true}");
        ListView rows = open(R.id.cards_item);
        assertEquals(3, rows.getCount());

        // The same three cards now each name survey 999, so the next refresh fails part-way.
        backend.patch("{\"programs\":[" + cards(3, ",\"survey_id\":999") + "]}");
        ProgramListFragment fragment = (ProgramListFragment) ((ProgramListActivity) rows.getContext())
                .getSupportFragmentManager().getFragments().get(0);
        fragment.onRefresh();
        // There is no changed state to poll for after a failed refresh, so a fixed delay is used
        // before counting rows.
        later(1100);
        assertEquals(3, rows.getCount() - rows.getFooterViewsCount());
    }

    /** Cards 601 onwards, each with these extra fields. */
    private static String cards(int count, String extra) {
        // Ids run from 601 to 600 + count. extra is spliced in just before each object's closing
        // brace, so it must start with a comma. For example, cards(2, ",\"survey_id\":999") gives
        // two objects, each ending in "CODE_128\"},\"survey_id\":999}".
        StringBuilder programs = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            programs.append(i > 1 ? "," : "").append("{\"id\":").append(600 + i).append(",\"type\":3,\"name\":\"Card ")
                    .append(i).append("\",\"description\":\"\",\"icon_path\":\"\",\"starts_at\":1500000000,")
                    .append("\"public\":true,\"barcode\":{\"format\":\"CODE_128\"}").append(extra).append("}");
        }
        return programs.toString();
    }
}
