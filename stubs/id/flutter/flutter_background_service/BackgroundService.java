// Stand-in for the flutter_background_service plugin's service; the Flutter engine is not rebuilt,
// so the JSON meant for it is logged.
package id.flutter.flutter_background_service;

import android.util.Log;
import org.json.JSONObject;

public class BackgroundService {
    public static void a(BackgroundService service, JSONObject json) {
        Log.i("BackgroundService", "to " + service + ": " + json);
    }
}
