/*
 * Drives the reports that start once the device is in a zone. The @Before sign-in and scan put
 * KANDA_AP in range and wait for its entry event. Each test then takes the service intent the app
 * queued, runs that service through a ServiceController, and reads what reached the backend log.
 * Sensor samples wait in table mm while offline and go out with the next online session. Signal
 * rows in table ll are sent per access point and then deleted.
 */
package com.zenbetix.android.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenbetix.android.StampoProvider;
import com.zenbetix.android.receiver.NewWifiScanReceiver;
import com.zenbetix.android.service.SendRssiService;
import com.zenbetix.android.service.SensorsService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Sensor samples and signal reports from a zone that asks for them. */
public class ReportsTest extends BackgroundTest {

    /** Signed in, at the coffee shop whose Wi-Fi asks for both reports. */
    @Before
    public void atKandaCoffee() {
        signIn("alice@example.com", "alice-pass-1");
        inRange(KANDA, KANDA_AP, -60);
        // A receiver instance of its own handles the scan broadcast. Waiting for event 1 on
        // KANDA_AP means the zone has been entered before any test looks for the services it
        // starts.
        new NewWifiScanReceiver().onReceive(app, new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        waitFor(() -> zoneEvents().contains("1 " + KANDA_AP));
    }

    /**
     * Pops started-service intents until one targets the given class. The intents passed over are
     * dropped, so a later call only sees intents queued after the ones already taken.
     */
    private Intent started(Class<?> service) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    /** The bodies the backend was sent on this path. */
    private JsonArray uploads(String path) {
        // Keeps the backend log's order, so get(0) on the result is the first body sent on that
        // path.
        JsonArray bodies = new JsonArray();
        for (JsonElement upload : backend.log()) {
            if (upload.getAsJsonObject().get("path").getAsString().equals(path)) {
                bodies.add(upload.getAsJsonObject().get("body"));
            }
        }
        return bodies;
    }

    @Test
    public void sensorSamplesReachTheBackendAndWaitForTheNetworkWhenOffline() {
        // The zone's start intent carries its BSSID and a time limit of 1,800,000 ms, which is 30
        // minutes.
        Intent start = started(SensorsService.class);
        assertEquals(KANDA_AP, start.getStringExtra("extra_bssid"));
        assertEquals(1800000, start.getLongExtra("extra_time_limit", 0));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        for (Sensor sensor : new Sensor[] {magnetometer, accelerometer, rotation}) {
            shadowOf(sensors).addSensor(sensor);
        }

        // a session while offline: the samples are kept
        ServiceController<SensorsService> service = Robolectric.buildService(SensorsService.class, start).create().startCommand(0, 1);
        assertTrue(app.getSharedPreferences("tutorial", Context.MODE_PRIVATE).getBoolean("sensors_service_started", false));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] {30f, -5f, 40f}).build());
        offline(true);
        // the stop alarm, 34 s after the last sighting, asks the service to finish
        alarms().fireAlarm(alarm("jp.tamecco.ACTION_SENSOR_SERVICE_STOP"));
        settle();
        // The alarm makes the app start SensorsService again. That intent is taken from the queue
        // and delivered to the running service as command 2. The service then writes one mm row
        // and clears the flag.
        service.withIntent(started(SensorsService.class)).startCommand(0, 2);
        waitFor(() -> rows("mm") == 1);
        assertFalse(app.getSharedPreferences("tutorial", Context.MODE_PRIVATE).getBoolean("sensors_service_started", true));

        // the next session, online: its samples go with the kept ones
        offline(false);
        service = Robolectric.buildService(SensorsService.class, start).create().startCommand(0, 1);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0.5f, 9.75f, 0.25f}).build());
        settle(); // readings of one millisecond count once
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[] {0f, 0f, 0.5f, 0.75f}).build());
        // Putting extra_finish on a copy of the start intent ends the session without the alarm.
        // Waiting for mm to reach 0 shows that the kept row was sent and removed.
        service.withIntent(new Intent(start).putExtra("extra_finish", true)).startCommand(0, 2);
        waitFor(() -> rows("mm") == 0);
        // There are three samples: the kept magnetometer one first, then one for each reading of
        // this session. Three-value readings get a fourth 0. The third sample still carries the
        // accelerometer values next to the rotation vector.
        JsonArray samples = uploads("/api5/data/sensor").get(0).getAsJsonObject().getAsJsonArray("samples");
        assertEquals(3, samples.size());
        assertEquals("[30,-5,40,0]", samples.get(0).getAsJsonObject().get("m").toString());
        JsonObject last = samples.get(2).getAsJsonObject();
        assertEquals("[0.5,9.75,0.25,0]", last.get("a").toString());
        assertEquals("[0,0,0.5,0.75]", last.get("r").toString());
        assertEquals(3, last.get("s").getAsInt());
    }

    /** Two sessions offline in a row: the second keeps the first one's samples with its own. */
    @Test
    public void offlineSessionsInARowKeepAllTheirSamples() {
        Intent start = started(SensorsService.class);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Only the magnetometer instance is kept, because readings are sent only for it. The other
        // two types are registered fresh.
        for (int type : new int[] {Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ROTATION_VECTOR}) {
            shadowOf(sensors).addSensor(type == Sensor.TYPE_MAGNETIC_FIELD ? magnetometer : ShadowSensor.newInstance(type));
        }
        for (int session = 1; session <= 3; session++) {
            ServiceController<SensorsService> service = Robolectric.buildService(SensorsService.class, start).create().startCommand(0, 1);
            // Session n sends x = n, so each uploaded sample can be matched to its session.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] {session, 0f, 0f}).build());
            offline(session < 3);
            service.withIntent(new Intent(start).putExtra("extra_finish", true)).startCommand(0, 2);
            // The count is copied into a final local for the lambda. After session 2, mm still
            // holds a single row, which carries both offline sessions.
            final int stored = session < 3 ? 1 : 0;
            waitFor(() -> rows("mm") == stored);
            settle();
        }
        // All three sessions arrive in one body, in session order, so sample 1 is [2,0,0,0] from
        // session 2.
        JsonArray samples = uploads("/api5/data/sensor").get(0).getAsJsonObject().getAsJsonArray("samples");
        assertEquals(3, samples.size());
        assertEquals("[2,0,0,0]", samples.get(1).getAsJsonObject().get("m").toString());
    }

    @Test
    public void signalRowsAreSentPerAccessPointAndRemoved() {
        int rows = rows("ll");
        assertTrue(rows > 0);
        // This time is taken before the alarm. Only rows whose column g is at or before it are
        // expected to be removed.
        String now = String.valueOf(System.currentTimeMillis());
        // The alarm found with a null action queues SendRssiService, whose intent is taken and run
        // as command 1.
        alarms().fireAlarm(alarm(null));
        Robolectric.buildService(SendRssiService.class, started(SendRssiService.class)).create().startCommand(0, 1);
        // a rescan may add a row while the report is sent: the rows written before it are the ones removed
        waitFor(() -> {
            try (Cursor c = app.getContentResolver().query(StampoProvider.contentUri("ll"), null, "g <= ?", new String[] {now}, null)) {
                return c.getCount() == 0;
            }
        });
        JsonObject report = uploads("/api5/data/signal").get(0).getAsJsonObject();
        assertEquals(KANDA_AP, report.get("bssid").getAsString());
        // a rescan may add rows while the alarm fires; every row counted before is sent
        assertTrue(report.getAsJsonArray("samples").size() >= rows);
        // The rssi is the -60 level that inRange gave the access point.
        assertEquals(-60, report.getAsJsonArray("samples").get(0).getAsJsonObject().get("rssi").getAsInt());
    }
}
