// Stand-in for Crashlytics: reports non-fatal exceptions, here to android.util.Log, once an enabled
// CrashlyticsCore has been started.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

public final class Crashlytics {
    public static void logException(Throwable throwable) {
        if (CrashlyticsCore.isReporting()) Log.e("Crashlytics", "Non-fatal exception", throwable);
    }
}
