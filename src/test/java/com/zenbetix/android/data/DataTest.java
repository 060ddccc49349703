/*
 * Checks the data layer directly, without screens. It covers SettingsStore's put, get and remove,
 * and a program card fetched from the server and written through one applyBatch on the provider.
 * It also checks that a batch is applied whole or not at all. Batches address the provider by its
 * authority, and single tables by contentUri.
 */
package com.zenbetix.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.zenbetix.android.AppTest;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.sync.OperationBuilder;
import com.zenbetix.android.sync.StampoQueries;
import com.zenbetix.android.util.SettingsStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DataTest extends AppTest {
    /**
     * applyBatch is routed by this string, so it must match the authority StampoProvider is
     * registered under.
     */
    private static final String AUTHORITY = "com.zenbetix.android.stampoprovider";

    @Test
    public void settingsArePutReadAndRemoved() {
        SettingsStore.putValue(app, "session_code", "abcdef1");
        // A second put on the same key replaces the first value.
        SettingsStore.putValue(app, "session_code", "abcdef2");
        Map<String, String> more = new HashMap<>();
        more.put("login_status", "3");
        more.put("profile_age", "30");
        SettingsStore.putValues(app, more);
        assertEquals("abcdef2", SettingsStore.getValue(app, "session_code", null));
        // Keys with no value, such as none, are left out of the returned map, so it equals the map
        // that was put.
        assertEquals(more, SettingsStore.getValues(app, new String[]{"login_status", "profile_age", "none"}));

        SettingsStore.removeValues(app, new String[]{"session_code", "login_status"});
        assertNull(SettingsStore.getValue(app, "session_code", null));
        assertEquals("30", SettingsStore.getValue(app, "profile_age", null));
    }

    @Test
    public void aServerProgramIsStoredObservedAndClearedWithTheTables() throws Exception {
        StampoServer server = StampoServer.getInstance(app);
        // A session is opened first, then getProgram fetches program 101 near the given
        // coordinates, and loadCard turns it into operations.
        server.openNativeSession(null, "alice@example.com", "alice-pass-1");
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        OperationBuilder.loadCard(app, ops, server.getProgram(101, 35.68, 139.76));

        // The flag is a one-element array so the anonymous observer can set it. The observer
        // watches table a and its descendants, and waitFor polls the flag.
        final boolean[] told = {false};
        app.getContentResolver().registerContentObserver(StampoProvider.contentUri("a"), true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        told[0] = true;
                    }
                });
        app.getContentResolver().applyBatch(AUTHORITY, ops);
        waitFor(() -> told[0]);

        Cursor card = StampoQueries.queryDetails(app, 101);
        assertTrue(card.moveToFirst());
        assertEquals(1, card.getInt(card.getColumnIndexOrThrow("j")));
        card.close();
        // The places of card 101 are selected through the subquery that selectBByA builds, and two
        // are expected.
        Cursor places = app.getContentResolver().query(StampoProvider.contentUri("v"), null,
                "a IN (" + StampoProvider.selectBByA(101) + ")", null, null);
        assertEquals(2, places.getCount());
        places.close();

        ArrayList<ContentProviderOperation> clear = new ArrayList<>();
        // One delete per table goes into a single batch. Each table is then counted, with its name
        // as the assertion message.
        for (String name : StampoProvider.tableNames) {
            clear.add(ContentProviderOperation.newDelete(StampoProvider.contentUri(name)).build());
        }
        app.getContentResolver().applyBatch(AUTHORITY, clear);
        for (String name : StampoProvider.tableNames) {
            Cursor c = app.getContentResolver().query(StampoProvider.contentUri(name), null, null, null, null);
            assertEquals(name, 0, c.getCount());
            c.close();
        }
    }

    @Test
    public void aFailingInsertFailsTheWholeBatch() throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(StampoProvider.contentUri("nn"))
                .withValue("a", "kept_out").withValue("b", "1").build());
        // Matches.a is NOT NULL: the insert fails, and with it the settings row before it.
        ops.add(ContentProviderOperation.newInsert(StampoProvider.contentUri("z"))
                .withValue("b", 1).build());
        // fail() raises an AssertionError, which the catch below does not take, so a batch that
        // succeeds fails the test.
        try {
            app.getContentResolver().applyBatch(AUTHORITY, ops);
            fail();
        } catch (OperationApplicationException expected) {
        }
        // The first insert is gone too, so the whole batch was rolled back.
        assertNull(SettingsStore.getValue(app, "kept_out", null));
    }
}
