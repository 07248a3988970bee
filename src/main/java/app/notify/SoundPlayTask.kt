/*
 * Runs on the main looper when posted to SoundCache.handler, as SoundDownloadTask does once a
 * download is in the cache, and plays that file through a new MediaPlayer kept in
 * SoundCache.player for the dismiss receiver to stop.
 */
package app.notify

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import java.io.File
import java.util.concurrent.CountDownLatch

/** Plays a cached sound file and counts [latch] down once playback has started or failed. */
class SoundPlayTask(
    private val context: Context,
    private val loop: Boolean,
    private val volume: Float,
    private val file: File,
    private val url: String,
    private val latch: CountDownLatch,
) : Runnable {
    override fun run() {
        try {
            // The player is stored only after the whole apply block, start included, returns; if
            // any step throws, SoundCache.player keeps its previous value.
            SoundCache.player = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                setDataSource(context, Uri.fromFile(file))
                isLooping = loop
                setVolume(volume, volume)
                prepare()
                start()
            }
            Log.i("Alarm360Sound", "playing url=$url loop=$loop volume=$volume")
        } catch (error: Exception) {
            Log.w("Alarm360Sound", "playback failed url=$url", error)
        } finally {
            // Counting down in finally releases the waiter whether playback started or threw.
            latch.countDown()
        }
    }
}
