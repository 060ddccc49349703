/*
 * Shared setup for the programs tests. start seeds the user's cards on the fake backend, signs in,
 * launches the main screen and waits out its first sync. open clicks a My Stuff tile and builds
 * the list activity that the click started. start must run before open, because open uses the main
 * field that start sets.
 */
package com.zenbetix.android.programs;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.zenbetix.android.AppTest;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.ui.ProgramListActivity;
import com.zenbetix.android.ui.StampoActivity;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Alice on the main screen and the My Stuff lists, for the programs tests (a tall screen shows every row). */
@Config(qualifiers = "h1100dp")
abstract class ProgramsBase extends AppTest {
    static final String ALICE = "alice@example.com";
    static final String STAMPED = "\"106\":{\"added\":true,\"count\":3,\"stamps\":[{\"id\":7,\"date\":1700000000},"
            + "{\"id\":8,\"date\":1700000000},{\"id\":9,\"date\":1700000000}]}";
    StampoActivity main;

    /** Alice with these cards on the backend, signed in, on the main screen after its first sync. */
    void start(String cards) {
        // cards is a comma-separated fragment of card entries keyed by program id, such as
        // STAMPED, spliced into user 1's cards object.
        backend.patch("{\"users\":{\"1\":{\"cards\":{" + cards + "}}}}");
        signIn(ALICE, "alice-pass-1");
        main = launch();
        later(1100);
    }

    ListView open(int tile) {
        main.findViewById(tile).performClick();
        // Robolectric only records started activities, so the intent from the tile click is built
        // and set up by hand.
        ProgramListActivity list = Robolectric.buildActivity(ProgramListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        later(600);
        return list.findViewById(R.id.program_list_view);
    }

    static View row(ListView rows, long programId) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Long.valueOf(programId).equals(rows.getChildAt(i).getTag(R.id.tag_program_id))) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + programId);
    }

    /**
     * Queries the provider for the row matching the program id and reads its single requested
     * column as an int. It assumes such a row exists.
     */
    int added(long programId) {
        try (Cursor c = app.getContentResolver().query(StampoProvider.contentUri("a"), new String[] {"h"}, "b=?",
                new String[] {String.valueOf(programId)}, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
