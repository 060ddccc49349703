/*
 * Checks what the boot broadcast starts, and how the Wi-Fi scan timer and the motion window
 * behave. boot() clears the recorded services, sends BOOT_COMPLETED, settles and drains the
 * started-service queue into class names. The tests then add sensors, change the sign-in and Wi-Fi
 * state, and send timer ticks. They read the resulting alarms, broadcasts and "tutorial"
 * preferences.
 */
package com.zenbetix.android.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.zenbetix.android.receiver.NewWifiScanReceiver;
import com.zenbetix.android.service.LocationService;
import com.zenbetix.android.service.Motion2Service;
import com.zenbetix.android.service.MotionService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;

/** Boot, the Wi-Fi scan timer and the motion window. */
public class BootTest extends BackgroundTest {

    private SensorManager sensors() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    /** Boots the device: the class names of the services started while the boot is handled. */
    private List<String> boot() {
        // The clear comes first, so the list holds only services started while this boot is
        // handled.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        List<String> started = new ArrayList<>();
        // Reading the queue empties it, so a second boot() sees only its own services.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        return started;
    }

    private boolean broadcastSent(String action) {
        // Any broadcast the app sent since the last clear counts.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void bootSendsTheTimerAndStartsTheMotionServiceTheDeviceCanRun() {
        // what else the boot's timer tick starts may come with them: only what the boot must start is checked
        List<String> started = boot();
        assertTrue(broadcastSent(NewWifiScanReceiver.ACTION_TIMER_EXPIRED));
        assertTrue(started.contains(LocationService.class.getName()));
        assertTrue(started.contains(MotionService.class.getName()));
        // Without a significant-motion sensor, the accelerometer-based MotionService runs and
        // Motion2Service does not.
        assertFalse(started.contains(Motion2Service.class.getName()));

        // the first boot of a device with a significant-motion sensor
        app.getSharedPreferences("tutorial", Context.MODE_PRIVATE).edit().clear().commit();
        // Once this sensor exists, the next boot starts Motion2Service.
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION));
        started = boot();
        assertTrue(started.contains(LocationService.class.getName()));
        assertTrue(started.contains(Motion2Service.class.getName()));
    }

    @Test
    public void timerScansAndReArmsOnlySignedInWithWifiOnAndMovingShortensTheInterval() {
        // Signed out, a tick does not arm the next alarm, even with an access point in range.
        inRange("other", "11:22:33:44:55:66", -50);
        tick();
        assertNull(alarm(NewWifiScanReceiver.ACTION_TIMER_EXPIRED));

        signIn("alice@example.com", "alice-pass-1");
        wifi().setWifiEnabled(false);
        // Wi-Fi is off and background scanning is unavailable, so the tick neither scans nor
        // re-arms.
        shadowOf(wifi()).setIsScanAlwaysAvailable(false);
        shadowOf(app).clearBroadcastIntents();
        tick();
        assertNull(alarm(NewWifiScanReceiver.ACTION_TIMER_EXPIRED));
        assertFalse(broadcastSent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        wifi().setWifiEnabled(true);
        tick();
        assertTrue(broadcastSent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ShadowAlarmManager.ScheduledAlarm timer = alarm(NewWifiScanReceiver.ACTION_TIMER_EXPIRED);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, timer.type);
        // no motion window open, in the foreground: 60 s
        assertEquals(SystemClock.elapsedRealtime() + 60000, timer.triggerAtTime);

        // the accelerometer feels a move: a 60 s motion window opens and the timer runs every 15 s
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors()).addSensor(accelerometer);
        // The service is started by hand so that it registers its accelerometer listener before
        // the event arrives.
        Robolectric.buildService(MotionService.class).create().startCommand(0, 1);
        // The reading (0, 4, 14) has a magnitude of √212 ≈ 14.6 m/s², well above the ≈ 9.8 of a
        // device at rest. The service treats this as a move.
        shadowOf(sensors()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 4f, 14f}).build());
        settle();
        SharedPreferences prefs = app.getSharedPreferences("tutorial", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("is_user_moves", false));
        // The move sets is_user_moves and a limit 60000 ms ahead, and the rescheduled timer fires
        // 15000 ms ahead.
        assertEquals(60000, prefs.getLong("user_moves_time_limit", 0) - SystemClock.elapsedRealtime());
        assertEquals(SystemClock.elapsedRealtime() + 15000, alarm(NewWifiScanReceiver.ACTION_TIMER_EXPIRED).triggerAtTime);
    }
}
