/*
 * Turns a JSON payload string into a posted Android notification, a direct launch of MainActivity,
 * or nothing. postNotification parses the payload and reduces its three message types to one
 * notification object. It then picks or creates a channel keyed by importance and sound, starts
 * URL-sound playback through SoundCache, downloads images with downloadBitmap, fills the builder
 * and posts the result under a derived id and optional tag. The returned latch exists only for URL
 * sounds and lets the caller wait on playback setup, while MAIN_HANDLER runs the optional
 * auto-dismiss after posting.
 */
package app.notify

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import app.dispatch.ChannelBuilder
import app.dispatch.CountDownRunnable

import app.sound.SoundChannelHelper

import com.google.firebase.perf.network.FirebasePerfUrlConnection

import live.alarm360.app.Alarm360NotificationDismissReceiver
import live.alarm360.app.MainActivity

import org.json.JSONObject

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch

object NotificationPoster {
    /**
     * Only these resource names may be used as the small icon; any other requested name falls back
     * to ic_bg_service_small.
     */
    val SMALL_ICON_NAMES = setOf(
        "ic_bg_service_small", "launch_background", "splash_logo", "splash_icon_v31", "ic_launcher"
    )

    /**
     * Bound to the main looper, so timeout tasks posted here run on the main thread whichever
     * thread posted the notification.
     */
    val MAIN_HANDLER = Handler(Looper.getMainLooper())

    /**
     * Fetches an image and decodes it, returning null for non-http(s) schemes and for network or
     * decode failures. It blocks the calling thread, up to 4 s to connect and 4 s per read.
     */
    fun downloadBitmap(url: String): Bitmap? {
        if (!url.startsWith("http://") && !url.startsWith("https://")) return null
        var connection: HttpURLConnection? = null
        try {
            connection = (FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpURLConnection).apply {
                connectTimeout = 4000
                readTimeout = 4000
                instanceFollowRedirects = true
            }
            connection.inputStream.use { stream ->
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(16384)
                var total = 0
                // Reading stops once 5 MiB (5,242,880 bytes) have been collected; because the
                // check comes before each 16 KiB read, the buffer can pass the cap by up to one
                // chunk minus a byte.
                while (total < 5 * 1024 * 1024) {
                    val read = stream.read(chunk)
                    if (read <= 0) break
                    buffer.write(chunk, 0, read)
                    total += read
                }
                val bytes = buffer.toByteArray()
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        } catch (error: Throwable) {
            Log.w("Alarm360Notify", "image download failed: $url", error)
            return null
        } finally {
            // Runs on both success and failure paths, after the stream has been closed by use.
            connection?.disconnect()
        }
    }

    /**
     * Unrecognised, blank or null input, including "high" or "default", yields IMPORTANCE_HIGH;
     * surrounding whitespace is ignored.
     */
    fun parseImportance(value: String?): Int = when (value?.trim()) {
        "none" -> NotificationManager.IMPORTANCE_NONE
        "min" -> NotificationManager.IMPORTANCE_MIN
        "low" -> NotificationManager.IMPORTANCE_LOW
        "max" -> NotificationManager.IMPORTANCE_MAX
        else -> NotificationManager.IMPORTANCE_HIGH
    }

    /**
     * Accepts hex with or without a leading '#', so "FF0000" and "#FF0000" both give opaque red;
     * blank, null or unparsable text gives null instead of throwing.
     */
    fun parseColor(value: String?): Int? {
        val hex = value?.trim()?.removePrefix("#") ?: return null
        if (hex.isEmpty()) return null
        return runCatching { Color.parseColor("#$hex") }.getOrNull()
    }

    /**
     * Returns null whenever nothing is posted (bad JSON, unknown type, missing title,
     * notifications disabled, deep links) and also when a notification is posted without a URL
     * sound; otherwise it returns the latch that the sound tasks or the 12 s fallback count down.
     */
    fun postNotification(context: Context, rawPayload: String): CountDownLatch? {
        val payload = runCatching { JSONObject(rawPayload) }.getOrNull() ?: return null
        val notif: JSONObject = when (payload.optString("type")) {
            "notification" -> payload.optJSONObject("notification") ?: return null
            "foreground_update" -> {
                // A foreground update becomes a notification only when showNotification is true; a
                // blank title falls back to "Alarm360" and a blank priority to "high", and putOpt
                // drops keys whose value is null.
                if (!payload.optBoolean("showNotification", false)) return null
                JSONObject()
                    .put("title", payload.optString("title").ifBlank { "Alarm360" })
                    .put("body", payload.optString("message"))
                    .putOpt("page", payload.optString("page").ifBlank { null })
                    .putOpt("data", payload.optJSONObject("data"))
                    .putOpt("sound", payload.optJSONObject("sound"))
                    .putOpt("vibration", payload.optJSONObject("vibration"))
                    .put("priority", payload.optString("priority").ifBlank { "high" })
            }
            "deep_link" -> {
                val page = payload.optString("page")
                val deepData = payload.optJSONObject("data")
                // A deep link never posts anything: with a non-blank page it starts MainActivity
                // directly, with a blank page it does nothing, and both cases return null.
                if (page.isNotBlank()) {
                    val launch = Intent(context, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                        putExtra("alarm360_page", page)
                        if (deepData != null) putExtra("alarm360_data", deepData.toString())
                    }
                    // Launch failures, such as being refused an activity start, are logged and not
                    // propagated.
                    runCatching { context.startActivity(launch) }
                        .onFailure { Log.w("Alarm360Notify", "deep link launch failed", it) }
                }
                return null
            }
            else -> return null
        }

        val title = notif.optString("title").trim()
        val body = notif.optString("body")
        // The title is trimmed before the check, so a whitespace-only title also drops the
        // payload; the body may be empty.
        if (title.isEmpty()) {
            Log.w("Alarm360Notify", "payload without title ignored")
            return null
        }

        val nm = NotificationManagerCompat.from(context)
        // Checked before any channel, sound or image work, so disabled notifications cost no
        // downloads and start no playback.
        if (!nm.areNotificationsEnabled()) {
            Log.w("Alarm360Notify", "notifications disabled by the user; dropping ${notif.optString("tag")}")
            return null
        }
        val soundObj = notif.optJSONObject("sound")
        val soundName = soundObj?.optString("rawResource")?.takeIf { it.isNotBlank() }
        val soundUri = soundObj?.optString("uri")?.takeIf { it.isNotBlank() }
        val soundUrl = soundObj?.optString("url")?.takeIf { it.isNotBlank() }
        // Counts URL sounds too, unlike hasCustomSoundLog further down; it is used only in the
        // final log line.
        val hasCustomSound = soundName != null || soundUri != null || soundUrl != null

        var channelId = "alarm360_general"
        // Because a missing importance parses as HIGH, the default id is "alarm360_general_high";
        // "low" or "min" give plain "alarm360_general".
        channelId += if (parseImportance(notif.optString("importance")) >= NotificationManager.IMPORTANCE_HIGH)
            "_high" else ""
        // Each raw resource or sound uri gets its own channel, keyed by an FNV-1a hash.
        val hashSource = soundName ?: soundUri
        // A raw resource name wins over a uri when both are given. A URL-only sound appends
        // "_url", so importance "max" with only a URL gives "alarm360_general_high_url".
        if (hashSource != null) {
            var hash = 0x811c9dc5.toInt()
            // Int multiplication wraps on overflow, keeping the hash in 32 bits, and "%08x" prints
            // it as eight hex digits.
            for (ch in hashSource) hash = (hash xor ch.code) * 0x01000193
            channelId += "_snd_" + "%08x".format(hash)
        } else if (soundUrl != null) channelId += "_url"
        val channelImportance = parseImportance(notif.optString("importance"))
        val streamService = soundUrl != null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mgr = context.getSystemService(NotificationManager::class.java)
            // Android keeps a channel's sound and importance once it is created, so an existing
            // channel is reused as is, and a different sound needs a different id, which the hash
            // suffix supplies.
            if (mgr != null && mgr.getNotificationChannel(channelId) == null) {
                val channelName = when {
                    soundName != null -> "General Notifications ($soundName)"
                    soundUri != null || streamService -> "General Notifications (custom sound)"
                    else -> "General Notifications"
                }
                SoundChannelHelper.prepareChannel()
                val ch = ChannelBuilder.createChannel(channelImportance, channelId, channelName)
                    .apply {
                        ChannelBuilder.enableLights(this)
                        ChannelBuilder.enableVibration(this)
                        ChannelBuilder.setPublicVisibility(this)
                        val attrs = AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                        when {
                            soundName != null -> setSound(
                                Uri.parse("android.resource://${context.packageName}/raw/$soundName"),
                                attrs,
                            )
                            soundUri != null -> setSound(Uri.parse(soundUri), attrs)
                            // URL sounds are handed to SoundCache tasks instead of the channel,
                            // and the channel itself is silenced so the sound does not play twice.
                            streamService -> SoundChannelHelper.silenceChannel(this)
                        }
                    }
                mgr.createNotificationChannel(ch)
            }
        }

        // URL sounds are played from a cached file, or downloaded first when not cached.
        val playbackLatch: CountDownLatch? = soundUrl?.let { url ->
            val isLoop = soundObj?.optBoolean("loop", false) ?: false
            // Volume defaults to 1.0 and loop to false when the keys are absent.
            val vol = (soundObj?.optDouble("volume", 1.0) ?: 1.0).toFloat()
            val latch = CountDownLatch(1)
            // The sound tasks get the application context, falling back to the given context only
            // when that is null.
            val appContext = context.applicationContext ?: context
            // Fallback countdown of the latch after 12 s.
            SoundCache.handler.postDelayed(CountDownRunnable(latch, 2), 12_000)
            // A missing or zero-length cache file counts as a miss and triggers a fresh download.
            val cached = SoundCache.cachedFile(appContext, url).takeIf { it.isFile && it.length() > 0L }
            if (cached != null) {
                Log.i("Alarm360Sound", "cache hit url=$url bytes=${cached.length()}")
                SoundCache.handler.post(SoundPlayTask(appContext, isLoop, vol, cached, url, latch))
            } else {
                // Not cached yet: download off the main thread.
                Log.i("Alarm360Sound", "cache miss, downloading url=$url")
                SoundCache.executor.execute(SoundDownloadTask(appContext, url, isLoop, vol, latch))
            }
            latch
        }

        // Both downloads run synchronously before the builder is filled, so slow image hosts delay
        // posting; a failed download simply leaves the image out.
        val bigImage = notif.optString("image").takeIf { it.isNotBlank() }?.let(::downloadBitmap)
        val largeIcon = notif.optString("largeIcon").takeIf { it.isNotBlank() }?.let(::downloadBitmap)

        val builder = NotificationCompat.Builder(context, channelId)

        builder.setSmallIcon(run {
            val raw = notif.optString("smallIcon").trim()
                .removePrefix("@drawable/").removePrefix("@mipmap/")
            // Prefixes are stripped first, so "@mipmap/ic_launcher" becomes "ic_launcher" and is
            // accepted.
            val iconName = if (raw in SMALL_ICON_NAMES) raw else "ic_bg_service_small"
            // getIdentifier returns 0 when nothing matches, hence the chain of drawable, then
            // mipmap, then the system info icon.
            val resId = context.resources.getIdentifier(iconName, "drawable", context.packageName)
                .takeIf { it != 0 }
                ?: context.resources.getIdentifier(iconName, "mipmap", context.packageName)
                    .takeIf { it != 0 }
                ?: android.R.drawable.ic_dialog_info
            resId
        })
        builder.setContentTitle(title)
        builder.setContentText(body)
        builder.setAutoCancel(notif.optBoolean("autoCancel", true))
        builder.setOngoing(notif.optBoolean("ongoing", false))
        // Unknown or blank priority maps to PRIORITY_HIGH; the low end is spelled "minimum" here
        // but "min" for importance.
        builder.setPriority(when (notif.optString("priority").trim()) {
            "low" -> Notification.PRIORITY_LOW
            "minimum" -> Notification.PRIORITY_MIN
            "max" -> Notification.PRIORITY_MAX
            else -> Notification.PRIORITY_HIGH
        })
        // Any unlisted or blank category falls back to CATEGORY_ALARM.
        builder.setCategory(when (notif.optString("category").trim()) {
            "alarm" -> Notification.CATEGORY_ALARM
            "call" -> Notification.CATEGORY_CALL
            "message" -> Notification.CATEGORY_MESSAGE
            "email" -> Notification.CATEGORY_EMAIL
            "reminder" -> Notification.CATEGORY_REMINDER
            "event" -> Notification.CATEGORY_EVENT
            "promo" -> Notification.CATEGORY_PROMO
            "progress" -> Notification.CATEGORY_PROGRESS
            "social" -> Notification.CATEGORY_SOCIAL
            "error" -> Notification.CATEGORY_ERROR
            "transport" -> Notification.CATEGORY_TRANSPORT
            "system" -> Notification.CATEGORY_SYSTEM
            "service" -> Notification.CATEGORY_SERVICE
            "recommendation" -> Notification.CATEGORY_RECOMMENDATION
            "status" -> Notification.CATEGORY_STATUS
            else -> Notification.CATEGORY_ALARM
        })
        // Anything other than "public" or "secret" is treated as private.
        builder.setVisibility(when (notif.optString("visibility").trim()) {
            "public" -> Notification.VISIBILITY_PUBLIC
            "secret" -> Notification.VISIBILITY_SECRET
            else -> Notification.VISIBILITY_PRIVATE
        })
        // The request code comes from page, tag and data, so only notifications sharing all three
        // share one PendingIntent, whose extras FLAG_UPDATE_CURRENT replaces with the newest ones.
        builder.setContentIntent(PendingIntent.getActivity(
            context,
            (notif.optString("page") + notif.optString("tag") + notif.optString("data")).hashCode(),
            Intent(context, MainActivity::class.java)
                .apply {
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                    notif.optString("page").takeIf { it.isNotBlank() }
                        ?.let { putExtra("alarm360_page", it) }
                    notif.optJSONObject("data")
                        ?.let { putExtra("alarm360_data", it.toString()) }
                },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        ))
        // Flag 8 (alert only once) stays cleared.
        builder.setOnlyAlertOnce(false)

        parseColor(notif.optString("color"))?.let { builder.setColor(it) }
        notif.optString("ticker").takeIf { it.isNotBlank() }?.let { builder.setTicker(it) }
        notif.optString("subText").takeIf { it.isNotBlank() }?.let { builder.setSubText(it) }
        val summary = notif.optString("summaryText").takeIf { it.isNotBlank() }
        when {
            // A downloaded image takes precedence over bigText; a blank summaryText is passed
            // along as null.
            bigImage != null -> builder.setStyle(
                NotificationCompat.BigPictureStyle()
                    .bigPicture(bigImage)
                    .setSummaryText(summary),
            )
            notif.optString("bigText").takeIf { it.isNotBlank() } != null -> builder.setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(notif.optString("bigText"))
                    .setSummaryText(summary),
            )
        }
        largeIcon?.let { builder.setLargeIcon(it) }

        // Non-numeric pattern entries become 0, and an empty or absent pattern leaves vibration
        // untouched.
        notif.optJSONObject("vibration")?.let { vibObj ->
            val vibrate = vibObj.optJSONArray("pattern")
                ?.let { array -> LongArray(array.length()) { array.optLong(it, 0) } }
            if (vibrate != null && vibrate.isNotEmpty()) builder.setVibrate(vibrate)
        }

        // Missing fields default to white with 1000 ms on and 1000 ms off.
        notif.optJSONObject("lights")?.let { lights ->
            builder.setLights(
                parseColor(lights.optString("color")) ?: Color.WHITE,
                lights.optInt("onMs", 1000),
                lights.optInt("offMs", 1000),
            )
        }

        // Each field defaults to 0 or false when absent.
        notif.optJSONObject("progress")?.let { progress ->
            builder.setProgress(
                progress.optInt("max", 0),
                progress.optInt("current", 0),
                progress.optBoolean("indeterminate", false),
            )
        }

        notif.optJSONArray("actions")?.let { actions ->
            for (index in 0 until actions.length()) {
                // Entries that are not objects, or that lack a non-blank id or title, are skipped
                // without affecting the rest.
                val action = actions.optJSONObject(index) ?: continue
                val actionId = action.optString("id").takeIf { it.isNotBlank() } ?: continue
                val actionTitle = action.optString("title").takeIf { it.isNotBlank() } ?: continue
                // Each action opens MainActivity with its id as alarm360_action, plus the
                // notification's page and data. The request code is the hash of the id, page and
                // data, so only actions equal in all three share one PendingIntent.
                builder.mActions.add(
                    NotificationCompat.Action.Builder(
                        null,
                        actionTitle,
                        PendingIntent.getActivity(
                            context,
                            (actionId + notif.optString("page") + notif.optString("data")).hashCode(),
                            Intent(context, MainActivity::class.java).apply {
                                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                                putExtra("alarm360_action", actionId)
                                notif.optString("page").takeIf { it.isNotBlank() }
                                    ?.let { putExtra("alarm360_page", it) }
                                notif.optJSONObject("data")
                                    ?.let { putExtra("alarm360_data", it.toString()) }
                            },
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                        ),
                    ).build(),
                )
            }
        }

        // Sort key and the group-summary flag are read only when a non-blank groupKey is present.
        notif.optString("groupKey").takeIf { it.isNotBlank() }?.let {
            builder.setGroup(it)
            notif.optString("sortKey").takeIf { key -> key.isNotBlank() }?.let { key -> builder.setSortKey(key) }
            if (notif.optBoolean("groupSummary", false)) builder.setGroupSummary(true)
        }

        // The id is chosen in order: a non-zero "id", then an FNV-1a hash of data.notification_id
        // reduced below 100,000, then the clock in milliseconds mod 100,000, so a clock ending in
        // ...12345 gives 12345. A hash reducing to 0 also falls through to the clock.
        val id = notif.optInt("id", 0).takeIf { it != 0 }
            ?: notif.optJSONObject("data")
                ?.optString("notification_id")
                ?.takeIf { it.isNotBlank() }
                ?.let { key ->
                    var hash = 0x811c9dc5.toInt()
                    // Same hash as the channel suffix, so a given notification_id always maps to
                    // the same id, and reposting it with the same tag replaces the earlier
                    // notification.
                    for (ch in key) hash = (hash xor ch.code) * 0x01000193
                    Math.abs(hash) % 100_000
                }
                ?.takeIf { it != 0 }
            ?: (System.currentTimeMillis() % 100_000).toInt()
        // Id 360 is never used for these notifications.
        val safeId = if (id == 360) id + 1 else id
        // A blank tag becomes null and the notification is posted untagged; tag and id together
        // are what the timeout task receives.
        val tagValue = notif.optString("tag").takeIf { it.isNotBlank() }

        // Dismissals are delivered to the dismiss receiver.
        val dismissPendingIntent = PendingIntent.getBroadcast(
            context,
            safeId,
            Intent(context, Alarm360NotificationDismissReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The request code is safeId, so notifications with different ids get separate delete
        // broadcasts.
        builder.setDeleteIntent(dismissPendingIntent)

        // Posting happens only after every builder field, including the delete intent, has been
        // set.
        nm.notify(tagValue, safeId, builder.build())

        // Only a positive timeoutAfterMs schedules the task, which gets the same id and tag that
        // were used for posting.
        notif.optLong("timeoutAfterMs", 0L).takeIf { it > 0 }?.let { timeout ->
            MAIN_HANDLER.postDelayed(
                NotificationTimeoutTask(safeId, context, tagValue),
                timeout,
            )
        }
        // Excludes URL sounds, so systemSound reports only raw-resource or uri sounds set on the
        // channel.
        val hasCustomSoundLog = soundName != null || soundUri != null
        Log.i(
            "Alarm360Notify",
            "posted id=$safeId channel=$channelId title=\"$title\" image=${bigImage != null} urlSound=${soundUrl != null} systemSound=$hasCustomSoundLog hasSound=$hasCustomSound actions=${notif.optJSONArray("actions")?.length() ?: 0}",
        )
        return playbackLatch
    }

}
