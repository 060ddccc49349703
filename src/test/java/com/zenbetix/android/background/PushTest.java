/*
 * Feeds GCM push messages through the app's receiver and GCMIntentService for a signed-in user,
 * then checks the notifications that result. push() broadcasts a RECEIVE intent built from
 * name/value pairs and takes the service start that the receiver records. It runs that service's
 * handleIntent synchronously and returns the notification posted under the given tag with id 0.
 * Tests then check the notification text, the intent behind its tap, what the message caused to be
 * stored locally, and its vibration.
 */
package com.zenbetix.android.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.zenbetix.android.R;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.VibrationPatterns;
import com.zenbetix.android.service.GCMIntentService;
import com.zenbetix.android.ui.PlaceDetailActivity;
import com.zenbetix.android.ui.ProgramDetailActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Push messages through GCMBroadcastReceiver and GCMIntentService. */
public class PushTest extends BackgroundTest {

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Before
    public void signedIn() {
        signIn("alice@example.com", "alice-pass-1");
    }

    /** A GCM message with these extras (all strings, as GCM delivers them), handled to the end. */
    private Notification push(String tag, String... extras) {
        // The RECEIVE action with the app's package as category is what the receiver listens for.
        // The extras alternate between name and value.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        // The clear makes the next started service the one this message caused.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(message);
        // Idling runs the receiver, which starts GCMIntentService instead of handling the message
        // itself.
        shadowOf(Looper.getMainLooper()).idle();
        Intent handed = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), handed.getComponent().getClassName());
        // handleIntent runs on this thread, so the notification and the local writes it makes
        // synchronously exist on return.
        Robolectric.buildIntentService(GCMIntentService.class, handed).create().handleIntent();
        return shadowOf(notifications()).getNotification(tag, 0);
    }

    private boolean stored(String table, String column, long id) {
        // The matching rows in the provider's table are counted with a bound parameter for the id.
        try (Cursor c = app.getContentResolver().query(StampoProvider.contentUri(table), null, column + " = ?",
                new String[] {String.valueOf(id)}, null)) {
            return c.getCount() > 0;
        }
    }

    private Intent tap(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void eachPurposePostsItsNotificationFetchesWhatItNamesAndOpensItsScreen() {
        // Purpose 1 opens place 203 and stores that place in table v. Purpose 3 and purpose 4 both
        // open a program by card_id, and that program is then found in table a.
        Notification stamp = push("stamp_accumulated", "purpose", "1", "place_id", "203", "title", "Stamp added",
                "message", "Ramen Step-up Card: 2 of 6 stamps");
        assertEquals("Ramen Step-up Card: 2 of 6 stamps", stamp.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(PlaceDetailActivity.class.getName(), tap(stamp).getComponent().getClassName());
        assertEquals(203, tap(stamp).getLongExtra("id", 0));
        waitFor(() -> stored("v", "a", 203));

        Notification deal = push("dashboard_deal", "purpose", "3", "id", "104", "count", "1",
                "name", "Ramen Topping Coupon", "vendor_name", "Nihonbashi Ramen", "referer", "5");
        assertEquals("Ramen Topping Coupon (Nihonbashi Ramen)", deal.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ProgramDetailActivity.class.getName(), tap(deal).getComponent().getClassName());
        assertEquals(104, tap(deal).getLongExtra("card_id", 0));
        waitFor(() -> stored("a", "b", 104));

        Notification inStore = push("in_store_push_notification", "purpose", "4", "program_id", "101",
                "title", "Welcome back", "message", "Show your card at the counter.", "referer", "6");
        assertEquals("Welcome back", inStore.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(101, tap(inStore).getLongExtra("card_id", 0));
        waitFor(() -> stored("a", "b", 101));
        // from Lollipop on the screen reads as on, so no popup is started
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aDealWithSoundZeroIsQuietAndACountOtherThanOneIsCounted() {
        Notification loud = push("dashboard_deal", "purpose", "3", "id", "104", "count", "2", "sound", "1");
        // A count other than 1 uses the deal format with the count instead of the deal's name.
        // "sound" 1 gives the app's vibration patterns.
        assertEquals(app.getString(R.string.deal_notification_format, 2), loud.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Arrays.toString(VibrationPatterns.patterns), Arrays.toString(loud.vibrate));

        // "sound" 0 leaves vibrate null, yet the big-text style is still applied.
        Notification quiet = push("dashboard_deal", "purpose", "3", "id", "104", "count", "2", "sound", "0");
        assertNull(quiet.vibrate);
        assertNotNull(quiet.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
    }
}
