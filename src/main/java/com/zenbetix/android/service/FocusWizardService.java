/*
 * Bound service that turns screen on and off events into a focus flag while it is bound. Each
 * change reuses one broadcast intent and overwrites its boolean extra. Screen on sends true and
 * has AppUtil start or restart location work; screen off sends false and stops
 * BackgroundLocationService. onCreate grants focus at once and registers the screen receiver, and
 * onUnbind revokes focus and unregisters the receiver.
 */
package com.zenbetix.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.zenbetix.android.StampoApplication;
import com.zenbetix.android.util.AppUtil;

public class FocusWizardService extends Service {
    private static final String TAG = FocusWizardService.class.getSimpleName();

    private final IBinder binder = new LocalBinder();

    /**
     * Reused for every focus change; only the has-focus extra differs between sends.
     */
    protected Intent broadcastIntent;

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                grantFocus();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                revokeFocus();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastIntent = new Intent(StampoApplication.packageName + ".FOCUS_CHANGED_ACTION");

        grantFocus();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on and off broadcasts reach only receivers registered in code, so the receiver is
        // registered here at runtime.
        registerReceiver(screenReceiver, filter);
    }

    private void grantFocus() {
        broadcastIntent.putExtra(
                StampoApplication.packageName + ".EXTRA_KEY_HAS_FOCUS",
                true);
        sendBroadcast(broadcastIntent);

        AppUtil.startLocationServiceIfStale(this, 0L);
        AppUtil.restartLocationService(this, null);
    }

    private void revokeFocus() {
        broadcastIntent.putExtra(
                StampoApplication.packageName + ".EXTRA_KEY_HAS_FOCUS",
                false);
        sendBroadcast(broadcastIntent);

        stopService(new Intent(this, BackgroundLocationService.class));
    }

    @Override
    public boolean onUnbind(Intent intent) {
        revokeFocus();
        unregisterReceiver(screenReceiver);

        // Returning false means onRebind is not called for later binds.
        return false;
    }

    public class LocalBinder extends Binder {

    }
}
