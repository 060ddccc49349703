// Stand-in for Fabric's io.fabric.sdk.android.Fabric (kit host of the Crashlytics/Answers services, not available here).
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Fabric {
    private static final List<Kit> kits = new ArrayList<>();

    /** Starts the given kits; each one is found afterwards through getKit. */
    public static synchronized Fabric with(Context context, Kit... started) {
        for (Kit kit : started) {
            kits.removeIf(k -> k.getClass() == kit.getClass());
            kits.add(kit);
        }
        return new Fabric();
    }

    /** The started kit of the given class, or null before Fabric.with started one. */
    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        for (Kit kit : kits) {
            if (type.isInstance(kit)) {
                return type.cast(kit);
            }
        }
        return null;
    }
}
