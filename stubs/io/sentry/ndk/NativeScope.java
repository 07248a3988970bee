// Stand-in for the Sentry SDK (error reporting to a server, not rebuilt): the native scope, a native library; each call logs what it gets.
package io.sentry.ndk;

import android.util.Log;

public class NativeScope {
    public static void nativeSetTrace(String traceId, String spanId) {
        Log.i("SentryNdk", "trace " + traceId + " " + spanId);
    }

    public static void nativeAddBreadcrumb(String level, String message, String category, String type, String timestamp, String data) {
        Log.i("SentryNdk", "breadcrumb " + level + " " + message + " " + category + " " + type + " " + timestamp + " " + data);
    }

    public static void nativeSetUser(String id, String email, String ipAddress, String username) {
        Log.i("SentryNdk", "user " + id + " " + email + " " + ipAddress + " " + username);
    }

    public static void nativeRemoveUser() {
        Log.i("SentryNdk", "user removed");
    }
}
