package app.notify

import android.app.NotificationManager
import android.content.Context

/** Removes the notification posted under [tag] and [id]. */
class NotificationTimeoutTask(private val id: Int, private val context: Context, private val tag: String?) : Runnable {
    override fun run() {
        context.getSystemService(NotificationManager::class.java)?.cancel(tag, id)
    }
}
