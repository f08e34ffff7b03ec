/*
 * Stand-in for Fabric, which no registry serves: it only starts the crash-reporting stand-in kits.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    /**
     * Does nothing in this stub, while Fabric sets up the given kits.
     */
    public static void with(Context context, Crashlytics... kits) {
    }
}
