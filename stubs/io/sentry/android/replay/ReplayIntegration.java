// Stand-in for the Sentry SDK (error reporting to a server, not rebuilt): session replay; x logs and counts down the latch it is given.
package io.sentry.android.replay;

import android.util.Log;
import java.util.concurrent.CountDownLatch;

public class ReplayIntegration {
    public static void x(ReplayIntegration replay, CountDownLatch latch) {
        Log.i("Sentry", "replay " + replay);
        if (latch != null) latch.countDown();
    }
}
