// Stand-in for the Sentry SDK (error reporting to a server, not rebuilt): the NDK scope observer and its options a.
package io.sentry.android.ndk;

import io.sentry.SentryOptions;

public class d_2 {
    public final SentryOptions a;

    public d_2(SentryOptions options) {
        a = options;
    }
}
