// Stand-in for the AppsFlyer SDK's com.appsflyer.AppsFlyerLib (install/event attribution service, not available here): nothing is sent.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private boolean collectImei = true;
    private boolean collectAndroidId = true;
    private String gcmProjectNumber;
    private String devKey;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setCollectIMEI(boolean collect) {
        collectImei = collect;
    }

    public void setCollectAndroidID(boolean collect) {
        collectAndroidId = collect;
    }

    public void setGCMProjectNumber(String projectNumber) {
        gcmProjectNumber = projectNumber;
    }

    /**
     * In this stub, tracking only stores the key and writes a log line, and trackEvent only logs.
     * The AppsFlyer SDK reports to its servers.
     */
    public void startTracking(Application application, String key) {
        devKey = key;
        Log.d(TAG, "startTracking imei=" + collectImei + " androidId=" + collectAndroidId + " gcm=" + gcmProjectNumber);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (devKey != null) {
            Log.d(TAG, eventName + eventValues);
        }
    }
}
