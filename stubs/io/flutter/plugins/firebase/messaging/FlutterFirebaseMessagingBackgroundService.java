// Stand-in for the Flutter Firebase Messaging plugin's background service; the Flutter engine is not
// rebuilt. Its queue z logs each intent and counts down the latch it is given.
package io.flutter.plugins.firebase.messaging;

import android.content.Intent;
import android.util.Log;
import java.util.concurrent.CountDownLatch;

public class FlutterFirebaseMessagingBackgroundService {
    public static class Queue {
        public void a(Intent intent, CountDownLatch latch) {
            Log.i("FlutterFcmService", "background message " + intent);
            if (latch != null) latch.countDown();
        }
    }

    public static final Queue z = new Queue();
}
