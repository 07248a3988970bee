// Stand-in for the Sentry SDK (error reporting to a server, not rebuilt): a component that d hands a logger to; it logs it.
package io.sentry.android.core;

import android.util.Log;
import io.sentry.ILogger;

public class H_2 {
    public void d(ILogger logger) {
        Log.i("Sentry", "logger set: " + logger);
    }
}
