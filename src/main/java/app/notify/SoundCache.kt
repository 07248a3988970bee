package app.notify

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Where URL sounds are cached and played: downloads run on [executor], playback on [handler]. */
object SoundCache {
    val handler = Handler(Looper.getMainLooper())
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /** The player of the URL sound now playing, stopped by the dismiss receiver. */
    @Volatile var player: MediaPlayer? = null

    /** The same URL always maps to the same file in the cache directory. */
    fun cachedFile(context: Context, url: String): File =
        File(context.cacheDir, "alarm360_sound_" + UUID.nameUUIDFromBytes(url.toByteArray()))
}
