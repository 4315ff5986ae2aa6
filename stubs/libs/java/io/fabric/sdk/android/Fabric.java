// Stand-in for Fabric's Fabric: records the kits started with it (logging only, nothing is sent anywhere).
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Fabric {
    private static final List<Kit> kits = new ArrayList<Kit>();

    public static synchronized Fabric with(Context context, Kit... started) {
        for (Kit kit : started) {
            kits.add(kit);
            Log.i("Fabric", "started " + kit.getClass().getName());
        }
        return new Fabric();
    }

    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        for (Kit kit : kits) {
            if (type.isInstance(kit)) return type.cast(kit);
        }
        return null;
    }
}
