/** Stand-in for Fabric: keeps the kits of the first call (one Fabric per process) and logs them; nothing is reported. */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static Fabric instance;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric(new ArrayList<>(Arrays.asList(kits)));
            StringBuilder names = new StringBuilder();
            for (Kit kit : instance.kits) {
                names.append(names.length() == 0 ? "" : ", ").append(kit.getClass().getSimpleName());
            }
            Log.i("Fabric", "Fabric started with kits: " + names);
        }
        return instance;
    }
}
