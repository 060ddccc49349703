/*
 * Follows the Wi-Fi zone path from scan results to backend events. A scan with an access point in
 * range writes zone rows, sends an entry and sets an exit alarm. Firing that alarm once the device
 * is out of range sends the exit. When offline, the same entry and exit are queued as rows in
 * table dd and replayed once connectivity returns. Backend events are read as an event code, a
 * space and a BSSID.
 */
package com.zenbetix.android.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.receiver.NewWifiScanReceiver;
import com.zenbetix.android.ui.StampoActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** Wi-Fi zone entry and exit, offline queues and their replay. */
public class ZoneTest extends BackgroundTest {

    /** Scan results, to a receiver of their own as on a device (Robolectric keeps one receiver for all). */
    private void scan() {
        new NewWifiScanReceiver().onReceive(app, new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        settle();
    }

    @Test
    public void enteringAndLeavingAZoneReachesTheBackend() {
        // Collects local broadcast actions, so the test can check that entry and exit are also
        // announced inside the app.
        List<String> local = new ArrayList<>();
        signIn("alice@example.com", "alice-pass-1");
        // Location permissions and the BLE feature are granted before the scan, because the entry
        // later asks for a location fix.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        IntentFilter filter = new IntentFilter(StampoActivity.INSIDE_ZONE_ACTION);
        filter.addAction(StampoActivity.OUTSIDE_ZONE_ACTION);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent.getAction());
            }
        }, filter);

        // Two access points are in range, at -60 and -40, but the wait below expects an entry
        // event only for KANDA_AP.
        inRange(KANDA, KANDA_AP, -60, "home", "11:22:33:44:55:66", -40);
        scan();
        // the SSID list, the levels and the beacons come along (z, aa, cc)
        waitFor(() -> zoneEvents().contains("1 " + KANDA_AP) && rows("cc") == 1);
        // After the entry scan, tables z, aa and bb hold 2, 1 and 1 rows.
        assertEquals(Arrays.asList(2, 1, 1), Arrays.asList(rows("z"), rows("aa"), rows("bb")));
        // The exit alarm runs on elapsed realtime, 35,000 ms from now, and names the zone's BSSID
        // in EXTRA_BSSID. Firing it is how the test triggers the exit check.
        ShadowAlarmManager.ScheduledAlarm exit = alarm(StampoActivity.OUTSIDE_ZONE_ACTION);
        assertEquals(AlarmManager.ELAPSED_REALTIME, exit.type);
        assertEquals(SystemClock.elapsedRealtime() + 35000, exit.triggerAtTime);
        assertEquals(KANDA_AP, shadowOf(exit.operation).getSavedIntent().getStringExtra("EXTRA_BSSID"));
        assertTrue(local.contains(StampoActivity.INSIDE_ZONE_ACTION));

        // the location fix asked for on entry is reported with the zone (event 6)
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.6918);
        fix.setLongitude(139.7709);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor(() -> zoneEvents().contains("6 " + KANDA_AP));

        // With nothing in range, the fired alarm ends the visit: event 2 is sent and bb is
        // emptied.
        inRange();
        alarms().fireAlarm(exit);
        waitFor(() -> zoneEvents().contains("2 " + KANDA_AP));
        assertEquals(0, rows("bb"));
        assertTrue(local.contains(StampoActivity.OUTSIDE_ZONE_ACTION));
    }

    @Test
    public void anOfflineVisitIsQueuedAndReplayedOnReconnect() {
        signIn("alice@example.com", "alice-pass-1");
        // passing by, out of range: the app learns the zone's SSID and levels
        inRange(KANDA, KANDA_AP, -90);
        scan();
        waitFor(() -> rows("aa") == 1);

        // While offline, the entry and then the exit each add a row to dd instead of sending an
        // event.
        offline(true);
        inRange(KANDA, KANDA_AP, -60);
        scan();
        waitFor(() -> rows("dd") == 1);
        inRange();
        alarms().fireAlarm(alarm(StampoActivity.OUTSIDE_ZONE_ACTION));
        waitFor(() -> rows("dd") == 2);
        assertEquals(0, zoneEvents().size());

        // The connectivity broadcast replays dd in order: both rows are removed and the events
        // arrive as entry, then exit.
        offline(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> rows("dd") == 0);
        assertEquals(Arrays.asList("1 " + KANDA_AP, "2 " + KANDA_AP), zoneEvents());
    }

    @Test
    public void reconnectTurnsTheSignalRowsOfEachAccessPointIntoItsOwnVisit() {
        signIn("alice@example.com", "alice-pass-1");
        // as offline scans of access points without known levels leave them, a minute and more ago
        String[][] aps = {{KANDA, KANDA_AP}, {"ramen-wifi", "aa:bb:cc:00:02:03"}};
        // Two ee rows are written, one per access point. i * 10000 stamps them 90,000 and 80,000
        // ms before now.
        for (int i = 0; i < aps.length; i++) {
            ContentValues row = new ContentValues();
            row.put("a", aps[i][0]);
            row.put("b", aps[i][1]);
            row.put("c", -60);
            row.put("d", System.currentTimeMillis() - 90000 + i * 10000);
            app.getContentResolver().insert(StampoProvider.contentUri("ee"), row);
        }
        // This broadcast is sent straight to the receiver class with its connectivity action.
        app.sendBroadcast(new Intent(app, NewWifiScanReceiver.class).setAction("jp.tamecco.ACTION_CONNECTIVITY"));
        // Each access point yields its own entry and exit, four events in all. Their order across
        // access points is not fixed, so they are sorted before comparing.
        waitFor(() -> zoneEvents().size() == 4 && rows("dd") == 0);
        List<String> events = zoneEvents();
        events.sort(null);
        assertEquals(Arrays.asList("1 " + KANDA_AP, "1 aa:bb:cc:00:02:03", "2 " + KANDA_AP, "2 aa:bb:cc:00:02:03"), events);
        // The ee rows are all consumed, and aa ends up with one row per access point.
        assertEquals(Arrays.asList(2, 0), Arrays.asList(rows("aa"), rows("ee")));
    }
}
