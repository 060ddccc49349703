/*
 * Drives the support screen end to end and checks two outputs: the request bodies the fake backend
 * logged, and the mail intent that the screen wraps in a chooser. Before each test, a mailto
 * compose activity is registered and every earlier activity start is drained, so each queue read
 * afterwards sees only starts the test itself caused. The first openSupport call in a test walks
 * through the main screen and captures the launch intent. Later calls rebuild the support screen
 * straight from that intent. A test typically taps one of four problem buttons, completes the
 * place, gender or free-text step, and then reads the newest inquiry and the mail.
 */
package com.zenbetix.android.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenbetix.android.AppTest;
import com.zenbetix.android.R;
import com.zenbetix.android.ui.StampoActivity;
import com.zenbetix.android.ui.SupportActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The support flow from the More tab: problem, place, gender or text; the inquiries logged and the mail. */
public class SupportTest extends AppTest {
    /**
     * Launch intent of the support screen. It is null at the start of each test, because JUnit
     * makes a fresh instance per test method, and it is set by the first openSupport call.
     */
    private Intent supportIntent;

    /** A device with a mail app and no SIM (whose operator name is then ""), signed in as alice. */
    @Before
    public void signedInWithMailApp() throws Exception {
        // Registers a compose activity that accepts ACTION_SENDTO with the mailto scheme and the
        // default category, so the support screen can resolve a mail target and start its chooser.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addDataScheme("mailto");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperatorName("");
        signIn("alice@example.com", "alice-pass-1");
        // Runs main-looper tasks due within the next second so that work queued by sign-in
        // completes before the test body starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Each call pops one recorded start, so the empty loop empties the queue; without it, the
        // later getNextStartedActivity calls would return starts made during sign-in.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    /** Opens support from the More tab's email row, as the user does. */
    private SupportActivity openSupport() {
        // Only the first call per test taps through the main screen; the intent captured there is
        // reused on every later call.
        if (supportIntent == null) {
            StampoActivity main = launch();
            ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(4);
            // Tapping the email row on pager page 4 starts the support screen, and its intent is
            // taken from the main screen's started-activity queue.
            main.findViewById(R.id.support_email).performClick();
            supportIntent = shadowOf(main).getNextStartedActivity();
        }
        // setup drives the screen through create, start and resume; settle then lets its opening
        // request finish, and the first test reads that step-1 inquiry at log index 0.
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, supportIntent).setup().get();
        settle();
        return support;
    }

    /**
     * A negative i counts from the end of the backend log. For example, with three logged
     * requests, inquiry(-1) reads index 2; an index out of range throws from JsonArray.get.
     */
    private static JsonObject inquiry(int i) {
        JsonArray log = backend.log();
        return log.get(i < 0 ? log.size() + i : i).getAsJsonObject().getAsJsonObject("body");
    }

    /**
     * Presses the positive button of the most recently created dialog. The cast fails if that
     * dialog is not an appcompat AlertDialog, so only call this when such a dialog is expected.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The mail the chooser offers (its subject, text and attachment), or null when none was started. */
    private Intent mail(SupportActivity support) {
        // Pops the chooser from the queue, so a second call returns the start after it; the mail
        // intent itself travels inside the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(support).getNextStartedActivity();
        return chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** What the chosen mail app reads from the attachment (left open: closing needs java.io opened on JDK 17). */
    private String read(Uri uri) throws Exception {
        // Reads through the content resolver, so the URI must be one a registered provider serves;
        // the bytes are decoded with the platform default charset.
        return new String(app.getContentResolver().openInputStream(uri).readAllBytes());
    }

    @Test
    public void stampProblemAtASearchedPlaceIsReportedAndMailedWithTheDeviceDetails() throws Exception {
        SupportActivity support = openSupport();
        // Opening the screen alone logs the step-1 inquiry, before any problem is chosen.
        assertEquals("/api5/support_inquiry", backend.log().get(0).getAsJsonObject().get("path").getAsString());
        assertEquals(1, inquiry(0).get("step").getAsInt());

        // Permissions and a fresh GPS fix are set before problem 1 is tapped, so the step-2
        // inquiry can carry latitude 35.69.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.69);
        here.setLongitude(139.77);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        support.findViewById(R.id.problem_1).performClick();
        settle();
        // For problem 1, step 2 logs type 2 and problem_type 1, and the place list starts with
        // five rows.
        JsonObject step2 = inquiry(-1);
        assertEquals(35.69, step2.get("latitude").getAsDouble(), 1e-6);
        assertEquals(2, step2.get("type").getAsInt());
        assertEquals(2, step2.get("step").getAsInt());
        assertEquals(1, step2.get("problem_type").getAsInt());
        RecyclerView list = support.findViewById(R.id.list_view);
        assertEquals(5, list.getAdapter().getItemCount());

        ((EditText) support.findViewById(R.id.search)).setText("yaes");
        // Runs main-looper tasks due within 800 ms of the text change, then polls until the list
        // is narrowed to the single matching row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // A RecyclerView creates no child views until it is measured and laid out, so without
        // these two calls getChildAt(0) returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        assertEquals("Kanda Coffee Yaesu",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message2)).getText().toString());
        // Tapping the row opens a confirmation dialog that names the store, and accepting it opens
        // a second dialog. Problem 1 therefore needs two confirm calls before step 3 is logged.
        confirm();
        confirm(); // the receipt request
        JsonObject step3 = inquiry(-1);
        assertEquals(3, step3.get("step").getAsInt());
        // Step 3 carries the chosen place id, 204, and repeats the support_id from step 2, which
        // ties the two requests together.
        assertEquals(204, step3.get("place_id").getAsInt());
        assertEquals(step2.get("support_id"), step3.get("support_id"));

        // peek leaves the chooser queued so that mail() can still pop it; the same intent is then
        // the request whose result is delivered below.
        Intent chooser = shadowOf(support).peekNextStartedActivity();
        Intent mail = mail(support);
        assertEquals("mailto:support@example.com", mail.getDataString());
        assertEquals("I did not get my stamp", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String details = read(mail.getParcelableExtra(Intent.EXTRA_STREAM));
        // The attachment includes the support id. The mail body begins with the store line and
        // ends with the whole attachment text, which is why endsWith compares against details.
        assertTrue(details, details.contains("support_id:  " + step3.get("support_id").getAsString()));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("I did not get my stamp at this store: Kanda Coffee Yaesu"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(details));
        // An OK result from the chooser finishes the support screen.
        shadowOf(support).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(support.isFinishing());
    }

    @Test
    public void redemptionProblemSubmitsOnOneConfirmationAndSkippingSendsNoPlace() {
        SupportActivity support = openSupport();
        // Problem 2 reaches step 3 after a single confirmation, unlike problem 1, which needs two.
        support.findViewById(R.id.problem_2).performClick();
        settle();
        RecyclerView list = support.findViewById(R.id.list_view);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Any listed row will do here, so the first row is taken; the test only checks that a
        // place_id is sent.
        list.getChildAt(0).performClick();
        confirm();
        assertEquals(3, inquiry(-1).get("step").getAsInt());
        assertEquals(2, inquiry(-1).get("problem_type").getAsInt());
        assertTrue(inquiry(-1).has("place_id"));
        assertEquals("I could not redeem my reward", mail(support).getStringExtra(Intent.EXTRA_SUBJECT));

        // This reopens the screen from the cached intent, without going through the main screen
        // again.
        support = openSupport();
        support.findViewById(R.id.problem_2).performClick();
        settle();
        // The skip button sits in the action bar's custom view. Skipping, followed by a confirm,
        // logs step 3 without place_id, and the mail text says no store was given.
        support.getSupportActionBar().getCustomView().findViewById(R.id.skip).performClick();
        confirm();
        assertEquals(3, inquiry(-1).get("step").getAsInt());
        assertFalse(inquiry(-1).has("place_id"));
        assertTrue(mail(support).getStringExtra(Intent.EXTRA_TEXT).contains("Store not specified"));
    }

    @Test
    public void genderAndFreeTextProblems() {
        SupportActivity support = openSupport();
        // The problem 3 description quotes the profile's gender, and the mail asks to switch it,
        // from Female to Male here.
        support.findViewById(R.id.problem_3).performClick();
        settle();
        assertEquals("Your profile says your gender is Female.",
                ((TextView) support.findViewById(R.id.support_description)).getText().toString());
        support.findViewById(R.id.support_submit).performClick();
        confirm();
        assertEquals(3, inquiry(-1).get("problem_type").getAsInt());
        assertTrue(mail(support).getStringExtra(Intent.EXTRA_TEXT).startsWith("Please change my gender from Female to Male."));

        support = openSupport();
        support.findViewById(R.id.problem_4).performClick();
        settle();
        // The log size is taken here so the test can prove that an empty submit sends nothing.
        int logged = backend.log().size();
        // With the text field empty, submit only shows a toast: nothing is logged and no chooser
        // is started.
        support.findViewById(R.id.support_submit).performClick();
        settle();
        assertEquals("Please describe your problem.", ShadowToast.getTextOfLatestToast());
        assertEquals(logged, backend.log().size());
        assertNull(mail(support));

        ((EditText) support.findViewById(R.id.support_other)).setText("The app shows no offers.");
        // Once text is entered, submit sends it without any confirmation dialog; the text goes
        // into the inquiry and heads the mail body.
        support.findViewById(R.id.support_submit).performClick();
        settle();
        assertEquals("The app shows no offers.", inquiry(-1).get("text").getAsString());
        assertTrue(mail(support).getStringExtra(Intent.EXTRA_TEXT).startsWith("What happened:\nThe app shows no offers."));
    }
}
