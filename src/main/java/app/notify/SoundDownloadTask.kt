package app.notify

import android.content.Context
import android.util.Log
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch

/**
 * Downloads a URL sound into its cache file, then hands playback to the main thread. The body is
 * written to a side file first, so a partial download never counts as a cache hit.
 */
class SoundDownloadTask(
    private val context: Context,
    private val url: String,
    private val loop: Boolean,
    private val volume: Float,
    private val latch: CountDownLatch,
) : Runnable {
    override fun run() {
        var connection: HttpURLConnection? = null
        try {
            val target = SoundCache.cachedFile(context, url)
            val partial = File(target.path + ".part")
            connection = (FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpURLConnection).apply {
                connectTimeout = 4000
                readTimeout = 4000
                instanceFollowRedirects = true
            }
            connection.inputStream.use { input -> partial.outputStream().use { input.copyTo(it) } }
            if (!partial.renameTo(target)) throw IOException("cannot move ${partial.name} into the cache")
            Log.i("Alarm360Sound", "downloaded url=$url bytes=${target.length()}")
            SoundCache.handler.post(SoundPlayTask(context, loop, volume, target, url, latch))
        } catch (error: Exception) {
            Log.w("Alarm360Sound", "download failed url=$url", error)
            latch.countDown()
        } finally {
            connection?.disconnect()
        }
    }
}
