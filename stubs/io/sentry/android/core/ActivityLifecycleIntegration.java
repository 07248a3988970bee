// Stand-in for the Sentry SDK (error reporting to a server, not rebuilt): the activity lifecycle integration; f logs the spans it is handed.
package io.sentry.android.core;

import android.util.Log;
import io.sentry.ISpan;

public class ActivityLifecycleIntegration {
    public static void f(ISpan first, ISpan second) {
        Log.i("Sentry", "finishing spans " + first + " and " + second);
    }
}
