/*
 * A session runs on the main thread. onStartCommand calls startSession, which registers three
 * listeners and posts timeLimitReached, and every sensor event then appends a Sample.
 * finishSession, reached by extra_finish or the timeout, unregisters the listeners, copies the
 * samples into parallel arrays and starts the upload. The bssid field is non-null exactly while
 * the listeners are registered, and the upload callbacks stop the service only when no new session
 * has begun meanwhile.
 */
package com.zenbetix.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import com.zenbetix.android.task.SampleUploadTask;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Started by NewWifiScanReceiver near an access point whose settings ask for sensor reports
 * (extras extra_bssid, extra_time_limit in ms). Samples the magnetometer, accelerometer and
 * rotation vector until a start with extra_finish for the same BSSID or the time limit, then
 * uploads the samples through SampleUploadTask. "sensors_service_started" is true while a session
 * runs; devices lacking one of the sensors get "sensors_available" false and are not sampled.
 */
public class SensorsService extends Service implements SensorEventListener, SampleUploadTask.Callback {

    private SensorManager sensorManager;
    /**
     * Built on the main thread, so timeLimitReached runs on the same thread as onStartCommand and
     * the sensor callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * The session's access point; null while no session runs.
     */
    private String bssid = null;
    private final float[] magnetometer = new float[3];
    private final float[] accelerometer = new float[3];
    /**
     * Latest values of each sensor, copied into every new sample and not reset between sessions;
     * the rotation vector has room for four values.
     */
    private final float[] rotation = new float[4];
    private int magnetometerAccuracy;
    private int accelerometerAccuracy;
    /**
     * Cleared when a session starts and set by the first reading of each sensor; together they
     * decide Sample.valid.
     */
    private boolean hasMagnetometer;
    private boolean hasAccelerometer;
    private boolean hasRotation;
    private final List<Sample> samples = new ArrayList<>();

    private final Runnable timeLimitReached = new Runnable() {
        @Override
        public void run() {
            finishSession();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("extra_finish", false)) {
            // A finish for another access point is ignored; one that arrives with no session
            // running still clears the flag and stops the service.
            if (bssid == null || bssid.equals(intent.getStringExtra("extra_bssid"))) {
                finishSession();
            }
        } else if (intent != null && bssid == null) {
            startSession(intent.getStringExtra("extra_bssid"), intent.getLongExtra("extra_time_limit", 1800000L));
        }
        return START_NOT_STICKY;
    }

    private void startSession(String bssid, long timeLimit) {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor acceleration = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // A missing sensor leaves bssid null, so no session exists and later finish requests only
        // stop the service.
        if (magneticField == null || acceleration == null || rotationVector == null) {
            getSharedPreferences("tutorial", Context.MODE_PRIVATE).edit()
                    .putBoolean("sensors_available", false).apply();
            stopSelf();
            return;
        }
        this.bssid = bssid;
        samples.clear();
        hasMagnetometer = false;
        hasAccelerometer = false;
        hasRotation = false;
        getSharedPreferences("tutorial", Context.MODE_PRIVATE).edit()
                .putBoolean("sensors_service_started", true).apply();
        sensorManager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, acceleration, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, rotationVector, SensorManager.SENSOR_DELAY_NORMAL);
        handler.postDelayed(timeLimitReached, timeLimit);
    }

    /**
     * Ends the session and uploads what it sampled. Without a session it only clears the flag.
     */
    private void finishSession() {
        // Removing the timeout first matters when extra_finish ends the session: otherwise the
        // timeout would fire later and, if a new session had started, end that one early.
        handler.removeCallbacks(timeLimitReached);
        getSharedPreferences("tutorial", Context.MODE_PRIVATE).edit()
                .putBoolean("sensors_service_started", false).apply();
        if (bssid == null) {
            stopSelf();
            return;
        }
        sensorManager.unregisterListener(this);
        // Cleared before the upload starts, so the upload callbacks can stop the service unless a
        // new start sets it again meanwhile.
        bssid = null;

        // Index i of every array describes sample i: with 3 samples each array has length 3, and
        // with none the empty arrays are still uploaded. The value arrays are the per-sample
        // clones, so clearing samples afterwards leaves them intact.
        int count = samples.size();
        float[][] magnetometers = new float[count][];
        int[] magnetometerAccuracies = new int[count];
        float[][] accelerometers = new float[count][];
        int[] accelerometerAccuracies = new int[count];
        float[][] rotations = new float[count][];
        int[] sensorCodes = new int[count];
        boolean[] valid = new boolean[count];
        long[] timestamps = new long[count];
        for (int i = 0; i < count; i++) {
            Sample sample = samples.get(i);
            magnetometers[i] = sample.magnetometer;
            magnetometerAccuracies[i] = sample.magnetometerAccuracy;
            accelerometers[i] = sample.accelerometer;
            accelerometerAccuracies[i] = sample.accelerometerAccuracy;
            rotations[i] = sample.rotation;
            sensorCodes[i] = sample.sensorCode;
            valid[i] = sample.valid;
            timestamps[i] = sample.timestamp;
        }
        samples.clear();
        new SampleUploadTask(this, magnetometers, magnetometerAccuracies, accelerometers,
                accelerometerAccuracies, rotations, sensorCodes, valid, timestamps, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each reading of any of the three sensors adds a sample with the latest values of all three;
     * its sensor code is the type of the sensor that reported, and it is valid once every sensor
     * has reported.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        if (type == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magnetometer, 0, 3);
            magnetometerAccuracy = event.accuracy;
            hasMagnetometer = true;
        } else if (type == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, accelerometer, 0, 3);
            accelerometerAccuracy = event.accuracy;
            hasAccelerometer = true;
        } else if (type == Sensor.TYPE_ROTATION_VECTOR) {
            // The number of rotation values varies, so at most four are copied; with fewer, the
            // remaining slots keep their earlier contents.
            System.arraycopy(event.values, 0, rotation, 0, Math.min(event.values.length, 4));
            hasRotation = true;
        } else {
            return;
        }
        Sample sample = new Sample();
        // The clones keep each sample fixed while the shared buffers change with later events.
        sample.magnetometer = magnetometer.clone();
        sample.magnetometerAccuracy = magnetometerAccuracy;
        sample.accelerometer = accelerometer.clone();
        sample.accelerometerAccuracy = accelerometerAccuracy;
        sample.rotation = rotation.clone();
        sample.sensorCode = type;
        // Example: if the magnetometer, the accelerometer and then the rotation vector report
        // first, the samples are valid false, false, true, and every later sample is valid. Before
        // its first reading, a sensor's values are zeros or the previous session's values.
        sample.valid = hasMagnetometer && hasAccelerometer && hasRotation;
        sample.timestamp = System.currentTimeMillis();
        samples.add(sample);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSuccess(JSONObject result) {
        if (bssid == null) {
            stopSelf();
        }
    }

    @Override
    public void onError(String samples, Exception error) {
        if (bssid == null) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(timeLimitReached);
        // Without a session the listeners were already unregistered or never registered, so
        // nothing is done here.
        if (bssid != null) {
            sensorManager.unregisterListener(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static class Sample {
        float[] magnetometer;
        int magnetometerAccuracy;
        float[] accelerometer;
        int accelerometerAccuracy;
        float[] rotation;
        int sensorCode;
        boolean valid;
        long timestamp;
    }
}
