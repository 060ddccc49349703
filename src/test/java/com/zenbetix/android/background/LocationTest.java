/*
 * Tests location handling for a signed-in user with location permission. Simulated GPS fixes are
 * posted to the server and activate a program when they fall inside its fence. That program's
 * notification opens its detail screen, and an offline open is queued and replayed on reconnect. A
 * second test follows the bound FocusWizardService as it starts BackgroundLocationService, whose
 * fixes send the stores-list refresh, until a screen-off broadcast stops it.
 */
package com.zenbetix.android.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenbetix.android.service.BackgroundLocationService;
import com.zenbetix.android.service.FocusWizardService;
import com.zenbetix.android.service.LocationService;
import com.zenbetix.android.ui.ProgramDetailActivity;
import com.zenbetix.android.ui.StampoActivity;
import com.zenbetix.android.util.SettingsStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Location fixes, geofence notifications and the background fix of the stores list. */
public class LocationTest extends BackgroundTest {

    @Before
    public void signedInWithLocation() {
        // Both location permissions are granted before sign-in, so the services can request fixes.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        signIn("alice@example.com", "alice-pass-1");
    }

    private void fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix is pushed through the shadow LocationManager to the registered listeners, then
        // the test settles so the handling completes.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle();
    }

    private boolean posted(String path) {
        // This is a substring check on the serialized request log, matching any logged request
        // with that path.
        return backend.log().toString().contains("\"path\":\"" + path + "\"");
    }

    @Test
    public void aFixInsideAFenceActivatesItsProgramAndItsNotificationOpensIt() {
        launch();
        // The launch's sync fills table u with two rows. After the fence activation, one row is
        // left.
        waitFor(() -> rows("u") == 2);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tokyo Station, outside both fences
        Robolectric.buildIntentService(LocationService.class, new Intent()).create().handleIntent();
        // The fix at Tokyo Station is posted and stored as the last latitude string, and it
        // triggers no notification.
        fix(35.6812, 139.7671);
        waitFor(() -> posted("/api5/location"));
        assertEquals("35.6812", SettingsStore.getValue(app, "last_latitude", null));
        assertEquals(0, shadowOf(notifications).size());

        // inside the ramen shop's 150 m fence
        Robolectric.buildIntentService(LocationService.class, new Intent()).create().handleIntent();
        // The second fix falls inside the ramen shop's fence. The card is activated on the server,
        // and notification 1 is posted.
        fix(35.6841, 139.7741);
        waitFor(() -> shadowOf(notifications).getNotification(1) != null);
        assertTrue(backend.card("alice@example.com", 104).get("activated").getAsBoolean());
        assertEquals(1, rows("u"));
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Ramen Topping Coupon (Nihonbashi Ramen)", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ProgramDetailActivity.class.getName(), tap.getComponent().getClassName());
        // The tap opens card 104 with referer 3.
        assertEquals(104, tap.getLongExtra("card_id", 0));
        assertEquals(3, tap.getIntExtra("referer", 0));

        // opened offline: the open is queued and replayed on reconnect
        offline(true);
        // While offline, the open goes into table ff. A connectivity broadcast after coming back
        // online sends it and empties the table.
        Robolectric.buildActivity(ProgramDetailActivity.class, tap).setup();
        waitFor(() -> rows("ff") == 1);
        offline(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> rows("ff") == 0);
        assertTrue(backend.card("alice@example.com", 104).get("opened").getAsBoolean());
    }

    @Test
    public void focusRestartsTheBackgroundFixWhichReloadsTheStoresList() {
        List<String> local = new ArrayList<>();
        // This local receiver records each stores-list refresh broadcast, so the number of fixes
        // that caused one can be counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent.getAction());
            }
        }, new IntentFilter(StampoActivity.REFRESH_STORES_LIST_ACTION));
        launch();
        // Clearing the started services first makes the next started service the one
        // FocusWizardService starts.
        shadowOf(app).clearStartedServices();

        // the main screen binds FocusWizardService: the system creates it
        Robolectric.buildService(FocusWizardService.class).create();
        // The main looper's clock moves a second forward, so delayed work posted by the service's
        // creation runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundLocationService.class.getName(), start.getComponent().getClassName());
        // The started intent is handed on to a built service, because Robolectric records service
        // starts without running them.
        Robolectric.buildService(BackgroundLocationService.class, start).create().startCommand(0, 1);
        settle();
        fix(35.6812, 139.7671);
        // Exactly one refresh follows a single background fix.
        assertEquals(1, local.size());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();
        // Turning the screen off stops BackgroundLocationService.
        assertEquals(BackgroundLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
