/*
 * Arms the one-shot significant-motion trigger on start and re-arms it after each firing, passing
 * every firing to MotionService.onUserMoves. The requested flag tracks whether a trigger is armed:
 * onStartCommand arms only when none is, and onDestroy cancels the pending one. On a device
 * without the sensor, or after a refused request, the service stops itself and is not restarted.
 */
package com.zenbetix.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.IBinder;

/**
 * Motion detection with the significant-motion sensor (API 18+). Each trigger opens the motion
 * window, as MotionService does, and the one-shot sensor is requested again.
 */
public class Motion2Service extends Service {

    private SensorManager sensorManager;
    private Sensor significantMotion;
    private boolean requested = false;

    private final TriggerEventListener triggerListener = new TriggerEventListener() {
        @Override
        public void onTrigger(TriggerEvent event) {
            // A trigger sensor disarms itself after firing, so the flag is cleared before
            // requestTrigger sets it anew.
            requested = false;
            MotionService.onUserMoves(Motion2Service.this);
            requestTrigger();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!requested) {
            requestTrigger();
            if (!requested) {
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        return START_STICKY;
    }

    private void requestTrigger() {
        // The manager and sensor are looked up once and kept for later re-arming and for
        // onDestroy.
        if (sensorManager == null) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            significantMotion = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
        }
        requested = significantMotion != null
                && sensorManager.requestTriggerSensor(triggerListener, significantMotion);
    }

    @Override
    public void onDestroy() {
        if (requested) {
            sensorManager.cancelTriggerSensor(triggerListener, significantMotion);
            requested = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
