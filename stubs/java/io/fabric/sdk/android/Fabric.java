// Stand-in for the crash-reporting framework (not served by any registry here). There is no
// crash-reporting service to report to, so starting its kits does nothing.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    public static void with(Context context, Crashlytics... kits) {
    }
}
