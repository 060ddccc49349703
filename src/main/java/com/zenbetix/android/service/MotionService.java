package com.zenbetix.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.SystemClock;

import com.zenbetix.android.receiver.NewWifiScanReceiver;

/**
 * Motion detection with the accelerometer, for devices without a significant-motion sensor
 * (Motion2Service). Movement opens the motion window that NewWifiScanReceiver reads when it picks
 * the next scan interval: 15 s scans while is_user_moves is set and user_moves_time (elapsed
 * realtime, moved on by the receiver at each scan) is below user_moves_time_limit.
 */
public class MotionService extends Service implements SensorEventListener {

    /**
     * Length of the motion window, in ms.
     */
    private static final long MOTION_WINDOW = 60 * 1000L;
    /**
     * Difference from gravity, in m/s², that counts as movement.
     */
    private static final float MOVE_THRESHOLD = 1.5f;

    private boolean listening = false;

    /**
     * Opens the motion window unless it is already open, and fires the scan timer so the faster
     * interval applies at once.
     */
    static void onUserMoves(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("tutorial", Context.MODE_PRIVATE);
        if (sharedPrefs.getBoolean("is_user_moves", true)
                && sharedPrefs.getLong("user_moves_time", 0L) < sharedPrefs.getLong("user_moves_time_limit", -1L)) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        sharedPrefs.edit()
                .putBoolean("is_user_moves", true)
                .putLong("user_moves_time", now)
                .putLong("user_moves_time_limit", now + MOTION_WINDOW).apply();

        Intent intent = new Intent(context, NewWifiScanReceiver.class);
        intent.setAction(NewWifiScanReceiver.ACTION_TIMER_EXPIRED);
        context.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!listening) {
            SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            listening = accelerometer != null
                    && sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            if (!listening) {
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        return START_STICKY;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        double acceleration = Math.sqrt(x * x + y * y + z * z);
        if (Math.abs(acceleration - SensorManager.GRAVITY_EARTH) > MOVE_THRESHOLD) {
            onUserMoves(this);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        if (listening) {
            ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
            listening = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
