/*
 * Drives the app end to end under Robolectric: each non-blank payload line goes to
 * NotificationPoster.postNotification, then every active notification and every started activity
 * is printed, and each started intent is handed to the one MainActivity, so its printed screen
 * shows the last one it was opened with.
 */
import android.app.Notification
import android.app.NotificationManager
import app.notify.NotificationPoster
import java.io.File
import java.util.concurrent.TimeUnit
import live.alarm360.app.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The start: `mvn -q test -Dtest=AppRun -Dpayload=FILE` opens the app under Robolectric, posts
 * each payload line of FILE and prints what the app did.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun run() {
        // Robolectric's media-info provider stands in for the audio device.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val app = RuntimeEnvironment.getApplication()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        File(System.getProperty("payload")).readLines().filter { it.isNotBlank() }.forEach { line ->
            val latch = NotificationPoster.postNotification(app, line)
            // A null latch means nothing is pending; otherwise the loop waits in 20 ms slices
            // while idling the main looper, so work posted there, such as SoundPlayTask, can run
            // and count the latch down.
            while (latch != null && !latch.await(20, TimeUnit.MILLISECONDS)) ShadowLooper.idleMainLooper()
            ShadowLooper.idleMainLooper()
        }
        for (posted in app.getSystemService(NotificationManager::class.java)!!.activeNotifications) {
            val n = posted.notification
            println(
                "notification id=${posted.id} tag=${posted.tag} channel=${n.channelId}" +
                    " title=${n.extras.getCharSequence(Notification.EXTRA_TITLE)} text=${n.extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                    " icon=${app.resources.getResourceName(n.smallIcon.resId)} style=${n.extras.getString(Notification.EXTRA_TEMPLATE)}" +
                    " actions=${n.actions?.map { it.title }}",
            )
        }
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            println("started ${started.component?.className} ${started.extras}")
            // Delivered through onNewIntent, so each later start replaces what the screen shows.
            main.newIntent(started)
        }
        println("MainActivity shows:\n${main.get().screen.text}")
    }
}
