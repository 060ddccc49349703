// Stand-in for the app's own Tapjoy wrapper (the Tapjoy ad service is not available here): nothing is sent.
package com.zenbetix.android;

import android.content.Context;
import android.util.Log;

public class TapjoyHelper {
    private static final String TAG = "TapjoyHelper";

    public static void startTapjoy(Context context, boolean debug) {
        Log.d(TAG, "start, debug=" + debug);
    }

    public static void reportTapjoyAction(Context context) {
        Log.d(TAG, "action");
    }
}
