// Stand-in for Fabric: starts the given kits (here only Crashlytics, which reports through android.util.Log).
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.onStart(context);
            Log.i("Fabric", "Started " + kit.getClass().getSimpleName());
        }
    }
}
