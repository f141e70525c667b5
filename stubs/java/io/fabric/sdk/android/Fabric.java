// Plain stand-in for Fabric (crash-reporting service, not served here): it keeps the kits it is
// started with and sends nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric instance;
    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric(kits);
        }
        return instance;
    }
}
