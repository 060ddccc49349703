// Stand-in for com.flurry.android.FlurryAgent (analytics service, not available here).
package com.flurry.android;

public final class FlurryAgent {
    private static String userId;

    public static void setUserId(String id) {
        userId = id;
    }
}
