// Stand-in for the Sentry SDK (error reporting to a server, not rebuilt): the frame metrics collector: its Choreographer B and frame time field C.
package io.sentry.android.core.internal.util;

import android.view.Choreographer;
import java.lang.reflect.Field;

public class SentryFrameMetricsCollector {
    public Choreographer B;
    public Field C;
}
