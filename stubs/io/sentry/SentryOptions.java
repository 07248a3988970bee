// Stand-in for the Sentry SDK (error reporting to a server, not rebuilt): its options: timeouts, a logger writing to android.util.Log and a JSON
// serializer made with org.json.
package io.sentry;

import android.util.Log;
import java.util.Map;
import org.json.JSONObject;

public class SentryOptions {
    public static class Serializer {
        public String e(Map<String, Object> map) {
            return new JSONObject(map).toString();
        }
    }

    public long shutdownTimeoutMillis = 2000;
    public long flushTimeoutMillis = 15000;
    private final Serializer serializer = new Serializer();
    private final ILogger logger = new ILogger() {
        public void f(SentryLevel level, String message, Throwable error) {
            Log.println(Log.DEBUG + level.ordinal(), "Sentry", message + (error == null ? "" : "\n" + Log.getStackTraceString(error)));
        }

        public void g(SentryLevel level, String message) {
            f(level, message, null);
        }

        public void e(SentryLevel level, Throwable error, String message) {
            f(level, message, error);
        }
    };

    public ILogger getLogger() {
        return logger;
    }

    public Serializer getSerializer() {
        return serializer;
    }
}
