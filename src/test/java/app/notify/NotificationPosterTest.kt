/*
 * Drives NotificationPoster.postNotification with JSON payloads against Robolectric's
 * NotificationManager and a local HttpServer, then checks posted notifications, their channels,
 * PendingIntents and started activities. The server counts requests per path, serves the drawable
 * PNG for paths ending in .png and a short body otherwise, and answers 404 for paths starting with
 * /missing, so downloads and cache hits can be counted. post wraps fields in a notification-type
 * payload; a returned latch means URL sound work is pending, and await pumps the main looper until
 * it opens.
 */
package app.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.service.notification.StatusBarNotification
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import live.alarm360.app.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class NotificationPosterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!
    private val requests = HashMap<String, Int>()
    /**
     * Port 0 lets the system pick a free port; base reads the real one after start.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base get() = "http://127.0.0.1:${server.address.port}"
    /**
     * A relative path, so the tests must run from the module root.
     */
    private val png = File("src/main/res/drawable/ic_bg_service_small.png").readBytes()

    @Before
    fun setUp() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // Requests arrive on a server thread, so the counter map is updated under its own
            // lock.
            synchronized(requests) { requests[path] = (requests[path] ?: 0) + 1 }
            val body = if (path.endsWith(".png")) png else "sound".toByteArray()
            exchange.sendResponseHeaders(if (path.startsWith("/missing")) 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun tearDown() = server.stop(0)

    private fun post(fields: String) =
        NotificationPoster.postNotification(app, """{"type":"notification","notification":{$fields}}""")

    private fun posted(): List<StatusBarNotification> = nm.activeNotifications.toList()

    private fun StatusBarNotification.text(key: String) = notification.extras.getCharSequence(key)?.toString()

    /**
     * The shadow's savedIntent gives back the Intent a PendingIntent was made from.
     */
    private fun PendingIntent.intent(): Intent = shadowOf(this).savedIntent

    private fun await(latch: CountDownLatch) {
        // Up to 500 rounds of idling the main looper and then waiting 10 ms, about 5 seconds in
        // all; idling first lets main-handler work such as SoundPlayTask run and count down.
        repeat(500) {
            ShadowLooper.idleMainLooper()
            if (latch.await(10, TimeUnit.MILLISECONDS)) return
        }
        throw AssertionError("latch still closed")
    }

    @Test
    fun notificationCarriesEveryField() {
        val latch = post(
            """"title":" Door ","body":"Opened","importance":"max","priority":"low","category":"call",
            "visibility":"secret","color":"#FF0000","ticker":"tick","subText":"sub","bigText":"long text",
            "summaryText":"sum","autoCancel":false,"ongoing":true,"page":"events","tag":"door",
            "data":{"notification_id":"evt-42"},"vibration":{"pattern":[0,"x",300]},
            "lights":{"color":"00FF00","onMs":200},"progress":{"max":10,"current":4},
            "groupKey":"g","sortKey":"k","groupSummary":true""",
        )
        // No URL sound was asked for, so nothing is pending and post returns null.
        assertNull(latch)
        val sbn = posted().single()
        val n = sbn.notification
        // Without a numeric id, the id comes from data.notification_id, as the id test below also
        // shows.
        assertEquals(89435, sbn.id)
        assertEquals("door", sbn.tag)
        // Importance max selects the high channel id, and that channel is created with
        // IMPORTANCE_MAX.
        assertEquals("alarm360_general_high", n.channelId)
        assertEquals(NotificationManager.IMPORTANCE_MAX, nm.getNotificationChannel(n.channelId).importance)
        assertEquals(app.resources.getIdentifier("ic_bg_service_small", "drawable", app.packageName), n.smallIcon.resId)
        // The title is trimmed.
        assertEquals("Door", sbn.text(Notification.EXTRA_TITLE))
        assertEquals("Opened", sbn.text(Notification.EXTRA_TEXT))
        // ongoing true sets FLAG_ONGOING_EVENT and autoCancel false keeps FLAG_AUTO_CANCEL clear;
        // masking with both flags checks them together.
        assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags and (Notification.FLAG_ONGOING_EVENT or Notification.FLAG_AUTO_CANCEL))
        assertEquals(Notification.PRIORITY_LOW, n.priority)
        assertEquals(Notification.CATEGORY_CALL, n.category)
        assertEquals(Notification.VISIBILITY_SECRET, n.visibility)
        // #FF0000 parses to opaque red, 0xFFFF0000.
        assertEquals(0xFFFF0000.toInt(), n.color)
        assertEquals("tick", n.tickerText)
        assertEquals("sub", sbn.text(Notification.EXTRA_SUB_TEXT))
        assertEquals("long text", sbn.text(Notification.EXTRA_BIG_TEXT))
        assertEquals("sum", sbn.text(Notification.EXTRA_SUMMARY_TEXT))
        assertEquals(listOf(10, 4), listOf(n.extras.getInt(Notification.EXTRA_PROGRESS_MAX), n.extras.getInt(Notification.EXTRA_PROGRESS)))
        assertEquals(listOf("g", "k", true), listOf(n.group, n.sortKey, n.flags and Notification.FLAG_GROUP_SUMMARY != 0))
        val tap = n.contentIntent.intent()
        // The tap intent carries page and the data object as its JSON text.
        assertEquals(listOf("events", """{"notification_id":"evt-42"}"""), listOf(tap.getStringExtra("alarm360_page"), tap.getStringExtra("alarm360_data")))
    }

    @Test
    fun foregroundUpdatePostsOnlyWhenShown() {
        // Without showNotification set to true a foreground_update posts nothing; with it, the
        // title is the fixed app title and priority is HIGH.
        assertNull(NotificationPoster.postNotification(app, """{"type":"foreground_update","message":"m"}"""))
        assertTrue(posted().isEmpty())
        NotificationPoster.postNotification(app, """{"type":"foreground_update","showNotification":true,"message":"m"}""")
        val sbn = posted().single()
        assertEquals(listOf("Alarm360", "m"), listOf(sbn.text(Notification.EXTRA_TITLE), sbn.text(Notification.EXTRA_TEXT)))
        assertEquals(Notification.PRIORITY_HIGH, sbn.notification.priority)
    }

    @Test
    fun deepLinkStartsMainActivityAndPostsNothing() {
        assertNull(NotificationPoster.postNotification(app, """{"type":"deep_link","page":"alarm","data":{"z":1}}"""))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(listOf("alarm", """{"z":1}"""), listOf(started.getStringExtra("alarm360_page"), started.getStringExtra("alarm360_data")))
        assertTrue(posted().isEmpty())
        // A blank page starts no activity.
        NotificationPoster.postNotification(app, """{"type":"deep_link","page":" "}""")
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun urlSoundIsDownloadedOnceThenPlayedFromTheCache() {
        val sound = """"sound":{"url":"$base/a.mp3","loop":true,"volume":0.5}"""
        // The first post downloads the sound and plays it looping at half volume; the notification
        // uses a _url channel whose own sound is null.
        await(post(""""title":"t","tag":"1",$sound""")!!)
        val player = shadowOf(SoundCache.player)
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        assertTrue(SoundCache.player!!.isLooping)
        assertEquals(0.5f, player.leftVolume)
        assertEquals("alarm360_general_high_url", posted().single().notification.channelId)
        assertNull(nm.getNotificationChannel("alarm360_general_high_url").sound)
        // A second post of the same URL is served from the cache: the server counts one request,
        // yet a new player starts.
        await(post(""""title":"t","tag":"2",$sound""")!!)
        assertEquals(1, requests["/a.mp3"])
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(SoundCache.player).state)

        // Clearing player makes the failure visible: a 404 leaves it null, and because the body is
        // written to a .part file first, no cache file appears.
        SoundCache.player = null
        await(post(""""title":"t","sound":{"url":"$base/missing.mp3"}""")!!)
        assertNull(SoundCache.player)
        assertFalse(SoundCache.cachedFile(app, "$base/missing.mp3").exists())
    }

    @Test
    fun imagesBecomeBigPictureAndLargeIcon() {
        post(""""title":"t","tag":"a","image":"$base/big.png","largeIcon":"$base/icon.png"""")
        val n = posted().single().notification
        assertEquals(Notification.BigPictureStyle::class.java.name, n.extras.getString(Notification.EXTRA_TEMPLATE))
        assertNotNull(n.getLargeIcon())
        nm.cancelAll()
        // A file URI image yields no big picture here, so bigText decides the style.
        post(""""title":"t","image":"file:///sdcard/big.png","bigText":"b"""")
        assertEquals(Notification.BigTextStyle::class.java.name, posted().single().notification.extras.getString(Notification.EXTRA_TEMPLATE))
    }

    @Test
    fun actionsOpenMainActivityWithTheirId() {
        // The non-object entry and the action with an empty id are dropped, leaving two actions.
        post(""""title":"t","page":"p","data":{"d":1},"actions":[{"id":"ack","title":"OK"},"x",{"id":"","title":"no"},{"id":"call","title":"Call"}]""")
        val actions = posted().single().notification.actions
        assertEquals(listOf("OK", "Call"), actions.map { it.title })
        // Each action intent targets MainActivity with its own action id plus the notification's
        // page and data.
        val intent = actions[1].actionIntent.intent()
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals(listOf("call", "p", """{"d":1}"""), listOf("alarm360_action", "alarm360_page", "alarm360_data").map(intent::getStringExtra))
    }

    @Test
    fun eachNotificationKeepsItsOwnData() {
        // Both notifications use the same action id, so their PendingIntents must stay distinct:
        // the first one's content and action intents still carry its own data after the second
        // post.
        post(""""title":"a","id":1,"data":{"d":1},"actions":[{"id":"ack","title":"OK"}]""")
        post(""""title":"b","id":2,"data":{"d":2},"actions":[{"id":"ack","title":"OK"}]""")
        val first = posted().single { it.id == 1 }.notification
        assertEquals(listOf("""{"d":1}""", """{"d":1}"""), listOf(first.contentIntent, first.actions[0].actionIntent).map { it.intent().getStringExtra("alarm360_data") })
    }

    @Test
    fun timeoutRemovesTheNotification() {
        post(""""title":"t","tag":"x","timeoutAfterMs":5000""")
        // The timeout fires at exactly 5000 ms of main-looper time: at 4999 the notification
        // remains, and one more millisecond removes it.
        ShadowLooper.idleMainLooper(4999, TimeUnit.MILLISECONDS)
        assertEquals(1, posted().size)
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertTrue(posted().isEmpty())
    }

    @Test
    fun dismissalStopsTheUrlSound() {
        await(post(""""title":"t","sound":{"url":"$base/b.mp3"}""")!!)
        val player = shadowOf(SoundCache.player)
        // The delete intent reaches the dismiss receiver, which stops and releases the player,
        // leaving it in END, and clears SoundCache.player.
        posted().single().notification.deleteIntent.send()
        ShadowLooper.idleMainLooper()
        assertEquals(ShadowMediaPlayer.State.END, player.state)
        assertNull(SoundCache.player)
    }

    @Test
    fun mainActivityShowsWhatItWasOpenedWith() {
        post(""""title":"t","page":"events","data":{"d":1},"actions":[{"id":"ack","title":"OK"}]""")
        val n = posted().single().notification
        val controller = Robolectric.buildActivity(MainActivity::class.java, n.contentIntent.intent()).setup()
        // The tap intent has no action, shown as "-"; the action intent then arrives through
        // onNewIntent and replaces the text.
        assertEquals("page: events\naction: -\ndata: {\"d\":1}", controller.get().screen.text.toString())
        controller.newIntent(n.actions[0].actionIntent.intent())
        assertEquals("page: events\naction: ack\ndata: {\"d\":1}", controller.get().screen.text.toString())
    }

    @Test
    fun guardsPostNothing() {
        // Malformed JSON, another type and a blank title post nothing and return null.
        assertNull(NotificationPoster.postNotification(app, "{not json"))
        assertNull(NotificationPoster.postNotification(app, """{"type":"other","notification":{"title":"t"}}"""))
        assertNull(post(""""title":"  ","body":"b""""))
        shadowOf(nm).setNotificationsEnabled(false)
        // With notifications disabled even a URL sound is neither posted nor downloaded, so
        // requests stays empty.
        assertNull(post(""""title":"t","sound":{"url":"$base/c.mp3"}"""))
        assertTrue(posted().isEmpty())
        assertTrue(requests.isEmpty())
    }

    @Test
    fun channelIdFollowsImportanceAndSoundAndIsCreatedOnce() {
        // A channel that already exists keeps its own name: posting does not recreate it.
        nm.createNotificationChannel(NotificationChannel("alarm360_general", "Mine", NotificationManager.IMPORTANCE_LOW))
        post(""""title":"t","tag":"1","importance":"low"""")
        // rawResource wins over uri: the channel id gets a _snd_ suffix, the sound becomes an
        // android.resource URI from the package and raw name, and lock-screen visibility is
        // public.
        post(""""title":"t","tag":"2","sound":{"rawResource":"chime","uri":"content://x"}""")
        assertEquals(listOf("alarm360_general", "alarm360_general_high_snd_009e0c47"), posted().sortedBy { it.tag }.map { it.notification.channelId })
        assertEquals("Mine", nm.getNotificationChannel("alarm360_general").name)
        val chime = nm.getNotificationChannel("alarm360_general_high_snd_009e0c47")
        assertEquals("android.resource://live.alarm360.app/raw/chime", chime.sound.toString())
        assertEquals(Notification.VISIBILITY_PUBLIC, chime.lockscreenVisibility)
    }

    @Test
    fun idComesFromIdThenNotificationIdAnd360IsSkipped() {
        // An explicit id wins over notification_id; id 360 is not used and becomes 361; with no
        // id, notification_id gives the same id as in the first test.
        post(""""title":"t","tag":"a","id":7,"data":{"notification_id":"evt-42"}""")
        post(""""title":"t","tag":"b","id":360""")
        post(""""title":"t","tag":"c","data":{"notification_id":"evt-42"}""")
        assertEquals(listOf(7, 361, 89435), posted().sortedBy { it.tag }.map { it.id })
    }

    @Test
    fun smallIconFallsBackFromUnknownNamesToTheSystemIcon() {
        val own = app.resources.getIdentifier("ic_bg_service_small", "drawable", app.packageName)
        post(""""title":"t","tag":"a","smallIcon":"@drawable/ic_bg_service_small"""")
        post(""""title":"t","tag":"b","smallIcon":"not_allowed"""")
        post(""""title":"t","tag":"c","smallIcon":"@mipmap/ic_launcher"""")
        // A drawable reference and an unknown bare name both end at the app's own small icon,
        // while the mipmap reference falls back to the system info icon.
        assertEquals(listOf(own, own, android.R.drawable.ic_dialog_info), posted().sortedBy { it.tag }.map { it.notification.smallIcon.resId })
    }

    @Test
    fun priorityCategoryAndVisibilityMapUnknownValuesToDefaults() {
        // Only exact names map: minimum gives PRIORITY_MIN, while min, other and x fall back to
        // PRIORITY_HIGH, CATEGORY_ALARM and VISIBILITY_PRIVATE.
        post(""""title":"t","tag":"a","priority":"minimum","category":"promo","visibility":"public"""")
        post(""""title":"t","tag":"b","priority":"min","category":"other","visibility":"x"""")
        assertEquals(
            listOf(
                listOf(Notification.PRIORITY_MIN, Notification.CATEGORY_PROMO, Notification.VISIBILITY_PUBLIC),
                listOf(Notification.PRIORITY_HIGH, Notification.CATEGORY_ALARM, Notification.VISIBILITY_PRIVATE),
            ),
            posted().sortedBy { it.tag }.map { listOf(it.notification.priority, it.notification.category, it.notification.visibility) },
        )
    }
}
