package com.zenbetix.android;

/**
 * Vibration pattern of the app's notifications: alternating off and on times in milliseconds.
 */
public final class VibrationPatterns {
    public static final long[] patterns = {0L, 300L, 200L, 300L};
}
