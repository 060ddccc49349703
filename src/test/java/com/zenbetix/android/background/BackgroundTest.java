package com.zenbetix.android.background;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.zenbetix.android.AppTest;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.receiver.NewWifiScanReceiver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowAlarmManager;

/** The device side of the background jobs: Wi-Fi scans, alarms, the provider's tables. */
abstract class BackgroundTest extends AppTest {
    static final String KANDA = "kanda-coffee", KANDA_AP = "aa:bb:cc:00:02:01";

    WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The pending alarm whose intent has this action, or null. */
    ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(a.operation).getSavedIntent();
            if (action == null ? intent.getAction() == null : action.equals(intent.getAction())) {
                return a;
            }
        }
        return null;
    }

    /** What a scan finds from now on: access points as (ssid, bssid, level) triples; nothing with none. */
    void inRange(Object... aps) {
        ScanResult[] results = new ScanResult[aps.length / 3];
        for (int i = 0; i < results.length; i++) {
            results[i] = new ScanResult();
            results[i].SSID = (String) aps[3 * i];
            results[i].BSSID = (String) aps[3 * i + 1];
            results[i].level = (Integer) aps[3 * i + 2];
            results[i].frequency = 2412;
            results[i].capabilities = "[WPA-PSK-TKIP][WPA2-PSK-CCMP][WPS][ESS]";
        }
        shadowOf(wifi()).setScanResults(Arrays.asList(results));
    }

    /** The scan timer's tick, addressed to the receiver as the app's own senders do. */
    void tick() {
        app.sendBroadcast(new Intent(app, NewWifiScanReceiver.class).setAction(NewWifiScanReceiver.ACTION_TIMER_EXPIRED));
        settle();
    }

    /** The zone events the backend was sent, in order, as "event bssid". */
    static List<String> zoneEvents() {
        List<String> events = new ArrayList<>();
        for (JsonElement upload : backend.log()) {
            JsonObject o = upload.getAsJsonObject();
            if (o.get("path").getAsString().equals("/api5/zone/offline/activities")) {
                for (JsonElement a : o.getAsJsonObject("body").getAsJsonArray("activities")) {
                    events.add(a.getAsJsonObject().get("event").getAsString() + " " + a.getAsJsonObject().get("bssid").getAsString());
                }
            }
        }
        return events;
    }

    int rows(String table) {
        try (Cursor c = app.getContentResolver().query(StampoProvider.contentUri(table), null, null, null, null)) {
            return c.getCount();
        }
    }
}
