/*
 * On each broadcast, sends NewWifiScanReceiver its timer action, starts LocationService and starts
 * one of two motion services. The choice rests on a value cached in the "tutorial" preferences: 0
 * means not yet probed, 1 means a significant-motion sensor was found, and -1 means there is none
 * or the API level is below 18.
 */
package com.zenbetix.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

import com.zenbetix.android.service.Motion2Service;
import com.zenbetix.android.service.MotionService;
import com.zenbetix.android.service.LocationService;

public class StartupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent wifiReceiver;

        wifiReceiver = new Intent(context, NewWifiScanReceiver.class);
        wifiReceiver.setAction(NewWifiScanReceiver.ACTION_TIMER_EXPIRED);
        context.sendBroadcast(wifiReceiver);

        LocationService.start(context);

        SharedPreferences preferences = context.getSharedPreferences("tutorial", Context.MODE_PRIVATE);
        int hasMotionSensor = preferences.getInt("signification_motion_sensor_available", 0);
        // For example, on API 19 a stored 0 probes the sensor once. If a sensor is found, 1 is
        // stored and Motion2Service starts, and later broadcasts skip the probe. A stored -1 on
        // any API level starts MotionService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && hasMotionSensor >= 0) {
            if (hasMotionSensor == 0) {
                SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);

                if (sensor != null) {
                    hasMotionSensor = 1;
                } else {
                    hasMotionSensor = -1;
                }
            }
        } else {
            hasMotionSensor = -1;
        }
        // Written back on every broadcast, so the probe result persists.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("signification_motion_sensor_available", hasMotionSensor).apply();

        if (hasMotionSensor == 1) {
            Intent motionService = new Intent(context, Motion2Service.class);
            context.startService(motionService);
        } else if (hasMotionSensor == -1) {
            Intent motionService = new Intent(context, MotionService.class);
            context.startService(motionService);
        }
    }
}
