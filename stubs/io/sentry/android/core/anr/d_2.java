// Stand-in for the Sentry SDK (error reporting to a server, not rebuilt): the ANR profile manager; close logs.
package io.sentry.android.core.anr;

import android.util.Log;
import java.io.Closeable;
import java.io.IOException;

public class d_2 implements Closeable {
    public void close() throws IOException {
        Log.i("Sentry", "ANR profile manager closed");
    }
}
