// Stand-in for com.crashlytics.android.core.CrashlyticsCore (crash reporting service, not available here).
package com.crashlytics.android.core;

import java.util.HashMap;
import java.util.Map;

public class CrashlyticsCore {
    // The keys a crash report would carry; no report is ever sent.
    private final Map<String, String> keys = new HashMap<>();

    public synchronized void setString(String key, String value) {
        keys.put(key, value);
    }
}
