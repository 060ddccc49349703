/*
 * Tests the main screen: pager tabs and their action bar, server notices and the update prompt,
 * and the sync done on resume. It also covers session expiry, the offline banner, the
 * missing-profile and location-permission routes, and opening a tab from an intent. The static
 * helpers title, tab, text, showing and started are also used by the other tests in this package.
 * signedIn builds the screen from the package's launch intent and returns its controller, so tests
 * can run pause and resume cycles. Started-activity queues are consumed as they are read, which is
 * why each test reads them in the order the screen starts things.
 */
package com.zenbetix.android.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenbetix.android.AppTest;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.ui.MissingProfileActivity;
import com.zenbetix.android.ui.ProgramListActivity;
import com.zenbetix.android.ui.StampoActivity;
import com.zenbetix.android.ui.TopActivity;
import com.zenbetix.android.util.SettingsStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's tabs, routing, base services, notices, badges and prefetch. */
public class MainScreenTest extends AppTest {
    /**
     * Reads the title from the custom action bar view that the screens install, not from the
     * standard action bar title.
     */
    static String title(AppCompatActivity screen) {
        return ((TextView) screen.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title)).getText().toString();
    }

    /** Taps a tab (a badged tab sits in the badge's frame). */
    static void tab(StampoActivity main, int position) {
        // The tab strip is the first child of title_indicator. A plain tab is a TextView, while a
        // badged tab is a group whose first child is the label; the Offers tab at position 1 holds
        // its badge as the second child.
        View tab = ((ViewGroup) ((ViewGroup) main.findViewById(R.id.title_indicator)).getChildAt(0)).getChildAt(position);
        (tab instanceof TextView ? tab : ((ViewGroup) tab).getChildAt(0)).performClick();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The dialog showing this message, or null. */
    static AlertDialog showing(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Matches only dialogs that are still showing and whose android.R.id.message text is
            // exactly equal to the given message. The cast assumes an appcompat AlertDialog.
            if (d.isShowing() && d.findViewById(android.R.id.message) != null && message.equals(text(d, android.R.id.message))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** The next screen of this class the activity started (others, such as the permission request, skipped), or null. */
    static Intent started(Activity activity, Class<?> screen) {
        // Pops starts one at a time, so the ones skipped are consumed and cannot be found by a
        // later call. Starts without a component are passed over.
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                return i;
            }
        }
        return null;
    }

    /**
     * Uses the launcher's entry point, and settle lets the requests made at launch finish before
     * the test checks anything.
     */
    private ActivityController<StampoActivity> signedIn() {
        signIn("alice@example.com", "alice-pass-1");
        ActivityController<StampoActivity> main = Robolectric.buildActivity(StampoActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        settle();
        return main;
    }

    @Test
    public void tabsShowTheirOwnActionBar() {
        StampoActivity main = signedIn().get();
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        // The pager opens on index 1, the Offers page, out of five pages.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Offers", title(main));
        View bar = main.getSupportActionBar().getCustomView();
        assertEquals(View.VISIBLE, bar.findViewById(R.id.btn_filter).getVisibility());
        // Taken directly from the strip because the Offers tab is badged: child 1 of the tab is
        // the badge count.
        ViewGroup offersTab = (ViewGroup) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.title_indicator)).getChildAt(0)).getChildAt(1);
        assertEquals("3", ((TextView) offersTab.getChildAt(1)).getText().toString()); // the unopened offers

        // Each tab sets the action bar's buttons. Offers shows the filter button, My stuff shows
        // search and hides filter, and More hides search; INVISIBLE keeps the hidden button's
        // space in the layout.
        tab(main, 3);
        assertEquals(3, pager.getCurrentItem());
        assertEquals("My stuff", title(main));
        assertEquals(View.VISIBLE, bar.findViewById(R.id.btn_search).getVisibility());
        assertEquals(View.INVISIBLE, bar.findViewById(R.id.btn_filter).getVisibility());
        tab(main, 4);
        assertEquals("More", title(main));
        assertEquals(View.INVISIBLE, bar.findViewById(R.id.btn_search).getVisibility());
        tab(main, 1);
        assertEquals("Offers", title(main));
        assertEquals(View.VISIBLE, bar.findViewById(R.id.btn_filter).getVisibility());
    }

    @Test
    public void noticeNotToBeShownAgainIsAcknowledgedOnTheServer() {
        signedIn();
        // The two notices appear in turn after launch; each lookup finds the one that is showing
        // at that moment.
        AlertDialog notice = showing("The service stops on Sunday from 2:00 to 4:00.");
        // The negative button records the notice on the server, giving acknowledged [1], while the
        // positive button on the second notice only closes it.
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> backend.user("alice@example.com").has("acknowledged"));
        settle();
        assertEquals("[1]", backend.user("alice@example.com").get("acknowledged").toString());
        assertFalse(notice.isShowing());
        notice = showing("Five stores around Tokyo Station joined.");
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(notice.isShowing());
        assertEquals("[1]", backend.user("alice@example.com").get("acknowledged").toString());

        // After a restart, the reset limits showing to dialogs from the new launch, where only the
        // unacknowledged notice comes back.
        restart();
        ShadowDialog.reset();
        launch();
        assertNull(showing("The service stops on Sunday from 2:00 to 4:00."));
        assertNotNull(showing("Five stores around Tokyo Station joined."));
    }

    @Test
    public void newerVersionOnTheServerShowsTheUpdateDialog() {
        // A server latest_version of 120 is enough to bring up the update dialog at launch.
        backend.patch("{\"latest_version\": 120}");
        signedIn();
        assertNotNull(showing("A new version of the app is available."));
    }

    @Test
    public void resumeSyncsCategoriesAndNearbyFences() {
        // With a category selection set on the user, the sync run on resume turns the filter icon
        // to its on state.
        backend.patch("{\"users\": {\"1\": {\"categories\": \"11\"}}}");
        StampoActivity main = signedIn().get();
        ImageButton filter = main.getSupportActionBar().getCustomView().findViewById(R.id.btn_filter);
        assertEquals(R.drawable.ic_action_filter_on, shadowOf(filter.getDrawable()).getCreatedFromResId());
        // The same sync fills table "u" with two nearby rows.
        try (Cursor fences = app.getContentResolver().query(StampoProvider.contentUri("u"), new String[] {"a"}, null, null, "a")) {
            assertEquals(2, fences.getCount());
        }
    }

    @Test
    public void expiredSessionIsResetAndTheNextResumeGoesToTheLoggedOutScreen() {
        ActivityController<StampoActivity> main = signedIn();
        // Waits until table "a" has rows, so the later count of zero shows that the table was
        // emptied.
        waitFor(() -> count("a") > 0);
        backend.state().getAsJsonObject("sessions").entrySet().clear();
        main.pause().resume(); // its category sync is refused (401)
        waitFor(() -> !app.isLoggedIn());
        // A refused sync signs the app out and clears table "a", but this resume does not change
        // screens yet.
        assertEquals(0, count("a"));
        // Only the following resume routes to the logged-out screen.
        main.pause().resume();
        assertNotNull(started(main.get(), TopActivity.class));
    }

    private int count(String table) {
        try (Cursor c = app.getContentResolver().query(StampoProvider.contentUri(table), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void bannerShowsWhileTheServerCannotBeReached() {
        ActivityController<StampoActivity> main = signedIn();
        // The banner is added to the decor view with the tag NoConnectivity. Each pause and resume
        // rechecks the server, adding the banner while offline and removing it once the server is
        // back.
        ViewGroup decor = (ViewGroup) main.get().getWindow().getDecorView();
        offline(true);
        main.pause().resume();
        waitFor(() -> decor.findViewWithTag("NoConnectivity") != null);
        offline(false);
        main.pause().resume();
        waitFor(() -> decor.findViewWithTag("NoConnectivity") == null);
    }

    @Test
    public void profileLoadOpensTheMissingProfileScreenWhenTheServerSaysItIsIncomplete() {
        signIn("alice@example.com", "alice-pass-1");
        // A needs_tos_date on the server profile sends launch to the missing-profile screen, while
        // the main screen stays open rather than finishing.
        backend.user("alice@example.com").getAsJsonObject("profile").addProperty("needs_tos_date", 1700000000L);
        restart();
        StampoActivity main = launch();
        assertFalse(main.isFinishing());
        assertNotNull(started(main, MissingProfileActivity.class));
    }

    /** Answers the screen's pending location request as the system does, denied. */
    private static void denyLocation(StampoActivity main) {
        // Robolectric records requestPermissions as a started activity with this action, and the
        // loop skips any other starts. If no such request is queued, request becomes null and the
        // call throws.
        Intent request = shadowOf(main).getNextStartedActivity();
        while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(request.getAction())) {
            request = shadowOf(main).getNextStartedActivity();
        }
        // The reply echoes the requested names with two results of -1, which is PERMISSION_DENIED,
        // one for each location permission.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {-1, -1}));
    }

    @Test
    public void deniedLocationExplainsAndThenPointsToTheAppSettings() {
        StampoActivity main = signedIn().get();
        // While a rationale is due, a denial brings up the explanation dialog, and its negative
        // button leads to the screen asking again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        denyLocation(main);
        showing("This app uses your location to show stores and offers near you.")
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        // Once no rationale is due, a second denial counts as final, and the dialog's positive
        // button opens this package's app-details settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, false);
        denyLocation(main); // asked again, and "don't ask again" chosen
        showing("Location access is turned off for this app. You can allow it in the app settings.")
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The settings intent is the only start left after the permission requests were consumed
        // by denyLocation.
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.zenbetix.android", settings.getDataString());
    }

    @Test
    public void intentsFromOtherScreensOpenTheirTab() {
        signIn("alice@example.com", "alice-pass-1");
        // The action sets the pager to page 3 and also starts the program list with category 1.
        StampoActivity main = Robolectric.buildActivity(StampoActivity.class, new Intent("action.OPEN_BAG_CARDS")).setup().get();
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(1, started(main, ProgramListActivity.class).getIntExtra("category", 0));
    }
}
