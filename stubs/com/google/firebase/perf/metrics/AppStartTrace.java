// Stand-in for Firebase Performance's app-start trace: its transport b logs the traces it is sent.
package com.google.firebase.perf.metrics;

import android.util.Log;
import perfmetrics.AppState;
import perfmetrics.TraceRecord;

public class AppStartTrace {
    public static class Transport {
        public void c(TraceRecord record, AppState state) {
            Log.i("AppStartTrace", "sending " + record + " as " + state);
        }
    }

    public final Transport b = new Transport();
}
