// Stand-in for the Sentry SDK (error reporting to a server, not rebuilt): the holder of the options that kind 17 closes the executor with.
package io.sentry;

public class H0_2 {
    public final SentryOptions options;

    public H0_2(SentryOptions options) {
        this.options = options;
    }
}
