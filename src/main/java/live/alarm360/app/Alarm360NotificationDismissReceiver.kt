package live.alarm360.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.notify.SoundCache

/** Gets the delete intent of a dismissed notification and stops the URL sound playing. */
class Alarm360NotificationDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        SoundCache.player?.run {
            stop()
            release()
        }
        SoundCache.player = null
    }
}
