// Stand-in for the Sentry SDK (error reporting to a server, not rebuilt): the ANR profiling integration and its logger z.
package io.sentry.android.core.anr;

import io.sentry.ILogger;

public class AnrProfilingIntegration {
    public final ILogger z;

    public AnrProfilingIntegration(ILogger logger) {
        z = logger;
    }
}
