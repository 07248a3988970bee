// Stand-in for the Sentry SDK (error reporting to a server, not rebuilt): the Android options.
package io.sentry.android.core;

import io.sentry.SentryOptions;

public class SentryAndroidOptions extends SentryOptions {
}
