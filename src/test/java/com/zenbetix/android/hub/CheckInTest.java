/*
 * Tests check-in from the main screen. A helper signs in with location and Bluetooth on, seeds the
 * provider with a recent access-point row and one beacon row, and then launches the screen. Tests
 * drive the check-in in three ways: tapping buttons, broadcasting Bluetooth discoveries, or
 * calling the ranging callback directly. They then assert on dialogs, on stamp cards held by the
 * fake backend, and on its request log. Dialogs are located by a view id they contain, because
 * several can be showing at once. The Wi-Fi test skips the helper and starts with Wi-Fi off.
 */
package com.zenbetix.android.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.zenbetix.android.AppTest;
import com.zenbetix.android.R;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.task.ZoneSyncTask;
import com.zenbetix.android.ui.PlaceDetailActivity;
import com.zenbetix.android.ui.StampoActivity;
import com.zenbetix.android.util.SettingsStore;

import java.util.Collections;
import java.util.regex.Pattern;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

/** Check-in from the main screen, Bluetooth and beacon sightings, the Wi-Fi prompt. */
public class CheckInTest extends AppTest {
    /**
     * Stored in "cc" in this lower-case form. The ranged beacons are built from its upper-case
     * form, and the log patterns match the lower-case one.
     */
    private static final String BEACON = "5a4bcfce-174e-4bac-a814-092e77f6b7e5";
    /**
     * Set by startAtKandaCoffee; tests that call the helper use it for clicks, broadcasts and
     * ranging callbacks.
     */
    private StampoActivity main;

    /**
     * Signed in with location allowed and Bluetooth on, at Kanda Coffee: its access point seen just now
     * (the row the Wi-Fi scans keep in "bb") and the low-touch beacons the zone sync keeps in "cc".
     */
    private void startAtKandaCoffee() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        signIn("alice@example.com", "alice-pass-1");
        // Column letters are the provider's own names. Only "g" is visibly a time: it is set to
        // now so that the row counts as recent.
        ContentValues session = new ContentValues();
        session.put("a", "kanda-coffee");
        session.put("b", "aa:bb:cc:00:02:01");
        session.put("c", -50);
        session.put("d", 2);
        session.put("e", 1);
        session.put("g", System.currentTimeMillis());
        app.getContentResolver().insert(StampoProvider.contentUri("bb"), session);
        ContentValues beacon = new ContentValues();
        beacon.put("a", BEACON);
        beacon.put("b", 1);
        beacon.put("c", 1);
        app.getContentResolver().insert(StampoProvider.contentUri("cc"), beacon);
        // The screen is launched after the rows are inserted so that it can read them. The reset
        // then clears the dialogs shown during launch, so dialogWith sees only dialogs opened by
        // the test.
        main = launch();
        ShadowDialog.reset();
    }

    /** The showing dialog that holds a view with this id, or null. */
    static Dialog dialogWith(int id) {
        // Scans in the order the dialogs were shown since the last reset, so the first matching
        // dialog that is still showing wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) {
                return d;
            }
        }
        return null;
    }

    /**
     * Throws if the dialog has no R.id.message view, so only use this on dialogs known to contain
     * one.
     */
    static String message(Dialog d) {
        return ((TextView) d.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void checkInShowsTheZoneStatusAndLeadsToThePlace() {
        startAtKandaCoffee();
        // Being in a zone makes the no-touch indicator visible, with its frame animation running.
        View indicator = main.findViewById(R.id.btn_t_no_touch);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertTrue(((AnimationDrawable) indicator.getBackground()).isRunning());
        // the first time in a store, the tutorial's button checks in
        assertEquals("You are in a store. Tap here to check in.", ((TextView) main.findViewById(R.id.tutorial_text)).getText().toString());
        // The tutorial button removes the tutorial view and records "true" so it is not shown
        // again. It also starts a check-in, whose dialog is then dismissed with its left button.
        main.findViewById(R.id.tutorial_tamecco_btn).performClick();
        assertNull(main.findViewById(R.id.tutorial_text));
        assertEquals("true", SettingsStore.getValue(app, "is_tuto_checkin_done", null));
        // The wait looks for right_button and the dismissal for left_button; both ids belong to
        // the same dialog.
        waitFor(() -> dialogWith(R.id.right_button) != null);
        dialogWith(R.id.left_button).findViewById(R.id.left_button).performClick();

        // A check-in made after the tutorial shows the status dialog, and its right button leads
        // to place 201.
        main.findViewById(R.id.btn_qrscan).performClick();
        waitFor(() -> dialogWith(R.id.right_button) != null);
        Dialog status = dialogWith(R.id.right_button);
        assertEquals("You are at Kanda Coffee.", message(status));
        status.findViewById(R.id.right_button).performClick();
        waitFor(() -> !status.isShowing());
        // started skips unrelated starts, such as permission requests, until it finds the place
        // screen.
        Intent place = MainScreenTest.started(main, PlaceDetailActivity.class);
        assertEquals(201, place.getLongExtra("id", 0));
    }

    @Test
    public void checkInOfflineShowsTheOfflineDialog() {
        startAtKandaCoffee();
        // While offline, the same tap ends in the offline dialog instead of the status dialog.
        offline(true);
        main.findViewById(R.id.btn_qrscan).performClick();
        waitFor(() -> MainScreenTest.showing("The server could not be reached. Check your connection and try again.") != null);
    }

    @Test
    public void nearbyLowTouchDeviceStampsTheCardAndAWeakOneDoesNothing() {
        startAtKandaCoffee();
        // A discovery at -90 dBm changes nothing, because no card is created and no dialog
        // appears; the same device at -60 stamps card 106 once. The cut-off therefore lies
        // somewhere between these two values.
        found("tLTb-0203", "AA:BB:CC:DD:02:03", (short) -90);
        settle();
        assertNull(backend.card("alice@example.com", 106));
        assertNull(dialogWith(R.id.left_button));

        found("tLTb-0203", "AA:BB:CC:DD:02:03", (short) -60);
        waitFor(() -> dialogWith(R.id.left_button) != null);
        assertEquals(1, backend.card("alice@example.com", 106).get("count").getAsInt());
        assertEquals("Ramen Step-up Card: 1 of 6 stamps", message(dialogWith(R.id.left_button)));
    }

    private void found(String name, String address, short rssi) {
        // Delivers ACTION_FOUND through the activity with the device and RSSI extras, in the same
        // shape as the system's discovery broadcast.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, rssi));
    }

    @Test
    public void rangedLowTouchBeaconStampsTheCardFromTheSecondRangingOn() {
        startAtKandaCoffee();
        // With all identifiers null, the region matches any beacon.
        Region region = new Region("ranging", null, null, null);
        Beacon weak = new Beacon.Builder().setId1(BEACON.toUpperCase()).setId2("1").setId3("202").setRssi(-85).build();
        Beacon near = new Beacon.Builder().setId1(BEACON.toUpperCase()).setId2("1").setId3("202").setRssi(-70).build();
        // Because the first callback only loads the known beacons, the sighting of near is not
        // acted on. The weak beacon at -85 is then ignored, so only the third callback, near at
        // -70, stamps card 102.
        main.didRangeBeaconsInRegion(Collections.singletonList(near), region); // loads the known beacons only
        main.didRangeBeaconsInRegion(Collections.singletonList(weak), region);
        settle();
        assertNull(backend.card("alice@example.com", 102));

        main.didRangeBeaconsInRegion(Collections.singletonList(near), region);
        waitFor(() -> dialogWith(R.id.left_button) != null);
        assertEquals("Ginza Books Members: 1 points", message(dialogWith(R.id.left_button)));
        assertEquals(1, backend.card("alice@example.com", 102).get("count").getAsInt());
        // the location fix asked for at the sighting is reported with the beacon (event 6)
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // This fix answers the location request made at the sighting, and it is what lets the
        // event-6 report reach the log.
        fix.setLatitude(35.6717);
        fix.setLongitude(139.7650);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // In this direct report, major and minor appear as bare numbers.
        waitFor(() -> Pattern.compile("\"event\":\"6\"[^}]*\"uuid\":\"" + BEACON + "\",\"major\":1,\"minor\":202")
                .matcher(backend.log().toString()).find());

        // made offline, that report is kept with the beacon and sent ahead of the next one
        offline(true);
        // The sync for minor 203 fails while offline and is kept in "dd" as an event-6 row that
        // holds the beacon UUID.
        new ZoneSyncTask(main, fix, null, null, BEACON, 1, 203, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(() -> {
            // try-with-resources closes the cursor on every poll.
            try (Cursor queued = app.getContentResolver().query(StampoProvider.contentUri("dd"), null, "a = 6 AND j = ?", new String[] {BEACON}, null)) {
                return queued.getCount() == 1;
            }
        });
        offline(false);
        // The online sync for minor 202 also sends the queued 203 report; in that queued report,
        // major and minor appear as quoted strings.
        new ZoneSyncTask(main, fix, null, null, BEACON, 1, 202, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(() -> Pattern.compile("\"event\":\"6\"[^}]*\"uuid\":\"" + BEACON + "\",\"major\":\"1\",\"minor\":\"203\"")
                .matcher(backend.log().toString()).find());
    }

    @Test
    public void wifiOffShowsThePrompt() {
        // With Wi-Fi off and scanning not always available, launch shows the prompt, and its
        // positive button turns Wi-Fi back on.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        shadowOf(wifi).setIsScanAlwaysAvailable(false);
        signIn("alice@example.com", "alice-pass-1");
        launch();
        MainScreenTest.showing("Turn on Wi-Fi so the app can tell when you are in a store.")
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(wifi.isWifiEnabled());
    }
}
