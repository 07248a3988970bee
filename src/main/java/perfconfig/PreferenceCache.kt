package perfconfig

import android.content.SharedPreferences

/** Holds the performance SharedPreferences once they are opened. */
class PreferenceCache {
    var preferences: SharedPreferences? = null
}
