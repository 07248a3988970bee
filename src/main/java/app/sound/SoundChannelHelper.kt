package app.sound

import android.app.NotificationChannel
import android.util.Log

/** Sound settings of notification channels. */
object SoundChannelHelper {
    /** Called before a new channel is built; it only records that one is being prepared. */
    fun prepareChannel() {
        Log.d("Alarm360Sound", "preparing a notification channel")
    }

    /** The channel plays no sound of its own. */
    fun silenceChannel(channel: NotificationChannel) = channel.setSound(null, null)
}
