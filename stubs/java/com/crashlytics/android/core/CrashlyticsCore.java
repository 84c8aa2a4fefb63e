// Stand-in for Crashlytics' CrashlyticsCore: the crash-reporting kit, enabled unless built disabled.
package com.crashlytics.android.core;

import android.content.Context;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {
    private static boolean sReporting;
    private final boolean mDisabled;

    private CrashlyticsCore(boolean disabled) {
        mDisabled = disabled;
    }

    @Override
    protected void onStart(Context context) {
        sReporting = !mDisabled;
    }

    /**
     * True once an enabled kit has been started by Fabric.with.
     */
    public static boolean isReporting() {
        return sReporting;
    }

    public static class Builder {
        private boolean mDisabled;

        public Builder disabled(boolean disabled) {
            mDisabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(mDisabled);
        }
    }
}
