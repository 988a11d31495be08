// Stand-in for Fabric's io.fabric.sdk.android.Fabric (Fabric SDK, not served here): with() only records the kits; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static volatile Fabric singleton;

    private final Context context;
    private final Kit[] kits;

    private Fabric(Context context, Kit[] kits) {
        this.context = context;
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            synchronized (Fabric.class) {
                if (singleton == null) {
                    singleton = new Fabric(context.getApplicationContext() != null ? context.getApplicationContext() : context, kits);
                    Log.i("Fabric", "Initialized with " + kits.length + " kit(s)");
                }
            }
        }
        return singleton;
    }
}
