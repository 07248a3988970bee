package app.dispatch

import android.app.Notification
import android.app.NotificationChannel

/** Builds and configures notification channels. */
object ChannelBuilder {
    fun createChannel(importance: Int, id: String, name: String) = NotificationChannel(id, name, importance)

    fun enableLights(channel: NotificationChannel) = channel.enableLights(true)

    fun enableVibration(channel: NotificationChannel) = channel.enableVibration(true)

    /** Shows the channel's notifications in full on the lock screen. */
    fun setPublicVisibility(channel: NotificationChannel) {
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }
}
