// Stand-in for the app's own analytics wrapper (its analytics service is not available here): events go to the log only.
package com.zenbetix.android;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsTracker {
    private static final String TAG = "AnalyticsTracker";
    private static final AnalyticsTracker instance = new AnalyticsTracker();

    // start times of the timed events under way
    private final Map<String, Long> timedEvents = new HashMap<>();
    private String userId;
    private int age;
    private int gender;

    public static void init(Context context, String userId, int age, int gender) {
        instance.userId = userId;
        instance.age = age;
        instance.gender = gender;
    }

    /** The one tracker; usable before init. */
    public static AnalyticsTracker getInstance() {
        return instance;
    }

    public static void logDeviceInfo(Context context) {
        instance.logEventWithPairs("device_info", "model", Build.MODEL,
                "os_version", Build.VERSION.RELEASE);
    }

    public void logEvent(String name) {
        Log.d(TAG, name + " user=" + userId);
    }

    public void logEventWithPairs(String name, String... keysAndValues) {
        Log.d(TAG, name + " " + Arrays.toString(keysAndValues) + " user=" + userId);
    }

    public void logEventWithParams(String name, Map<String, String> params) {
        Log.d(TAG, name + " " + params + " user=" + userId);
    }

    public synchronized void logTimedEventStart(String name) {
        timedEvents.put(name, SystemClock.elapsedRealtime());
    }

    public synchronized void logTimedEventWithPairs(String name, String... keysAndValues) {
        timedEvents.put(name, SystemClock.elapsedRealtime());
        logEventWithPairs(name, keysAndValues);
    }

    public synchronized void endTimedEvent(String name) {
        Long start = timedEvents.remove(name);
        if (start != null) {
            Log.d(TAG, name + " took " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }

    public void onStartSession(Context context) {
        Log.d(TAG, "session start user=" + userId + " age=" + age + " gender=" + gender);
    }

    public void onEndSession(Context context) {
        Log.d(TAG, "session end user=" + userId);
    }
}
