// Stand-in for the Sentry SDK (error reporting to a server, not rebuilt): the shake detector; b logs the application it starts for.
package io.sentry.android.core;

import android.app.Application;
import android.util.Log;
import io.sentry.ILogger;

public class w0_2 {
    public ILogger f;

    public void b(Application application) {
        Log.i("Sentry", "shake detection started for " + application);
    }
}
