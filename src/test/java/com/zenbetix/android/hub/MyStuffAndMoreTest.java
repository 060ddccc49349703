/*
 * Tests the My stuff and More tabs, plus the screens their rows open. start signs in, launches the
 * main screen, clears recorded starts and taps the given tab, so each queue read afterwards sees
 * only starts caused by the test's taps. Rows are found by their visible text with a depth-first
 * search. Started intents are then built into real screens to check what they load. The Wi-Fi
 * settings test builds that screen directly, without signing in or starting the main screen.
 */
package com.zenbetix.android.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.zenbetix.android.AppTest;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.StampoServer;
import com.zenbetix.android.ui.AboutThisAppActivity;
import com.zenbetix.android.ui.ProgramListActivity;
import com.zenbetix.android.ui.StampoActivity;
import com.zenbetix.android.ui.TopActivity;
import com.zenbetix.android.ui.WebViewActivity;
import com.zenbetix.android.ui.WiFiSettingsActivity;
import com.zenbetix.android.util.SettingsStore;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The My Stuff and More tabs, About, the web pages and the Wi-Fi settings. */
public class MyStuffAndMoreTest extends AppTest {
    /**
     * Assigned by start; null in tests that do not call it.
     */
    private StampoActivity main;

    /**
     * Clearing before the tab tap drops launch-time starts, such as the permission request, from
     * the queue.
     */
    private void start(int tab) {
        signIn("alice@example.com", "alice-pass-1");
        main = launch();
        shadowOf(main).clearNextStartedActivities();
        MainScreenTest.tab(main, tab);
    }

    /** The view showing this text inside parent, or null. */
    static View withText(View parent, String text) {
        // The parent is checked before its children, and children are checked in order, so the
        // first match in depth-first order wins. Only exact text equality counts as a match.
        if (parent instanceof TextView && text.equals(((TextView) parent).getText().toString())) {
            return parent;
        }
        for (int i = 0; parent instanceof ViewGroup && i < ((ViewGroup) parent).getChildCount(); i++) {
            View v = withText(((ViewGroup) parent).getChildAt(i), text);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** Taps the More row labelled text (it has its icon) and returns the screen it started. */
    private Intent moreRow(String text) {
        // The row is the label's parent, so this needs the label to exist; a missing label makes
        // getParent throw NullPointerException.
        View row = (View) withText(main.findViewById(R.id.my_recycler_view), text).getParent();
        assertNotNull(((ImageView) row.findViewById(R.id.more_icon)).getDrawable());
        row.performClick();
        // Returns null when the tap starts nothing straight away, as with the log-out row, which
        // asks for confirmation first.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void myStuffShowsTheServerCountsAndOpensACategory() {
        // Adds two cards to the user, one of them not yet opened.
        backend.patch("{\"users\":{\"1\":{\"cards\":{\"104\":{\"added\":true,\"opened\":false},"
                + "\"105\":{\"added\":true,\"opened\":true}}}}}");
        start(3);
        View coupons = main.findViewById(R.id.coupons_item);
        View news = main.findViewById(R.id.announcements_item);
        // The labels carry the counts the server reports for each category.
        assertNotNull(withText(main.findViewById(R.id.cards_item), "Cards (1)"));
        assertNotNull(withText(coupons, "Coupons (1)"));
        assertNotNull(withText(news, "News (1)"));
        assertNotNull(withText(main.findViewById(R.id.vouchers_item), "Vouchers (0)"));
        // The New marker is visible on Coupons and gone on News.
        assertEquals(View.VISIBLE, withText(coupons, "New").getVisibility());
        assertEquals(View.GONE, withText(news, "New").getVisibility());

        // The coupons row opens the program list with category 3.
        coupons.performClick();
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(ProgramListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(3, list.getIntExtra("category", 0));
    }

    @Test
    public void moreRowsOpenTheirScreensAndCallDials() {
        start(4);
        // The FAQ intent is built into its own screen, whose web view is the first child of the
        // content frame.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, moreRow("FAQ")).setup().get();
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://vendor.example/help/faq.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("FAQ", MainScreenTest.title(web));

        AboutThisAppActivity about = Robolectric.buildActivity(AboutThisAppActivity.class,
                moreRow("About this app")).setup().get();
        assertEquals("Version 1.0.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        // a phone without a SIM card
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("");
        // The call row first shows a hours dialog, and only its positive button starts the dial
        // intent.
        main.findViewById(R.id.support_call).performClick();
        MainScreenTest.showing("Our support team takes calls on weekdays from 10:00 to 18:00.")
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0100", dial.getDataString());
        // The tap and the dial are each logged as a support inquiry, giving exactly two requests
        // in the log.
        waitFor(() -> backend.log().size() == 2); // the tap and the dial, each reported as an inquiry
        for (JsonElement inquiry : backend.log()) {
            assertEquals("/api5/support_inquiry", inquiry.getAsJsonObject().get("path").getAsString());
        }
    }

    @Test
    public void logOutEndsOnTheLoggedOutScreenWithEmptyTables() {
        start(4);
        // The session code is read before logging out, so the test can then check that the server
        // no longer holds it.
        String session = StampoServer.getInstance().getSessionCode();
        waitFor(() -> count("a") > 0);
        // The log-out row starts nothing until the user confirms.
        assertNull(moreRow("Log out"));
        MainScreenTest.showing("Do you want to log out?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !app.isLoggedIn());
        settle();
        // After a confirmed log-out, the next start is the logged-out screen, and table "a" is
        // empty.
        assertEquals(TopActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, count("a"));
        assertFalse(backend.state().getAsJsonObject("sessions").has(session));
    }

    private int count(String table) {
        try (Cursor c = app.getContentResolver().query(StampoProvider.contentUri(table), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void wifiSettingsSaveThresholdAndCooldown() {
        // The threshold field opens showing 50.
        WiFiSettingsActivity settings = Robolectric.buildActivity(WiFiSettingsActivity.class).setup().get();
        assertEquals("50", ((EditText) settings.findViewById(R.id.threshold)).getText().toString());
        ((EditText) settings.findViewById(R.id.threshold)).setText("-70");
        ((EditText) settings.findViewById(R.id.cooldown)).setText("600");
        // Submit saves both fields as strings under their settings keys and finishes the screen.
        settings.findViewById(R.id.submit).performClick();
        assertTrue(settings.isFinishing());
        assertEquals("-70", SettingsStore.getValue(app, "wifi_signal_threshold", null));
        assertEquals("600", SettingsStore.getValue(app, "stamp_accumulation_interval", null));
    }
}
