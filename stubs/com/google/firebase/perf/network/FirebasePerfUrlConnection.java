// Stand-in for Firebase Performance's URL instrumentation: connections are returned as they are.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
