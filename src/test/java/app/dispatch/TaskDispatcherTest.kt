/*
 * Pins down TaskDispatcher one kind at a time: each test builds the target and argument that kind
 * expects, runs it, and checks the effect through Robolectric shadows, the captured log,
 * TaskCompletionSource results or the shared calls list. The recorder object and the proxies from
 * fake append what they receive to calls, so one ordered list shows what each kind handed on and
 * in which order. The default app and CollectionSettings are process-wide, so tearDown resets both
 * after every test, since kind 6 reads them.
 */
package app.dispatch

import activity.BackDispatcher
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.FrameLayout
import androidx.fragment.app.z_2
import appcheck.AppCheckClient
import appcheck.StoredToken
import appcheck.TokenStorage
import apps.AppRegistry
import bridge.BridgeHandler
import callbacks.ResultCallback
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.perf.metrics.AppStartTrace
import components.DeferredSet
import components.DeferredValue
import events.Event
import events.EventSubscriber
import id.flutter.flutter_background_service.BackgroundService
import io.sentry.Breadcrumb
import io.sentry.H0_2
import io.sentry.ILogger
import io.sentry.IScopes
import io.sentry.ISentryExecutorService
import io.sentry.ISpan
import io.sentry.SentryLevel
import io.sentry.android.core.ActivityLifecycleIntegration
import io.sentry.android.core.B0
import io.sentry.android.core.FeedbackShakeIntegration
import io.sentry.android.core.H_2
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.core.anr.AnrProfilingIntegration
import io.sentry.android.core.internal.util.SentryFrameMetricsCollector
import io.sentry.android.replay.ReplayIntegration
import io.sentry.protocol.User
import io.sentry.x1_2
import java.io.IOException
import java.lang.reflect.Proxy
import java.util.Date
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import perfconfig.PreferenceCache
import perfmetrics.TraceRecordBuilder
import records.PendingWrite
import records.WriteTarget
import settings.CollectionSettings
import values.ResultValue
import values.UnitValue

@RunWith(RobolectricTestRunner::class)
class TaskDispatcherTest {
    private val app = RuntimeEnvironment.getApplication()
    private val calls = mutableListOf<Any?>()
    /**
     * One object in four roles: as a Sentry ILogger it records level and message as a two-item
     * list, as ResultCallback the ResultValue itself, as WriteTarget both arguments as a list, and
     * as EventSubscriber the event; isEnabled returns true so every log level reaches it.
     */
    private val recorder = object : ILogger, ResultCallback, WriteTarget, EventSubscriber {
        override fun log(level: SentryLevel, message: String, vararg args: Any?) { calls.add(listOf(level, message)) }
        override fun log(level: SentryLevel, message: String, error: Throwable?) { calls.add(listOf(level, message)) }
        override fun log(level: SentryLevel, error: Throwable?, message: String, vararg args: Any?) { calls.add(listOf(level, message)) }
        override fun isEnabled(level: SentryLevel?) = true
        override fun invoke(result: ResultValue) { calls += result }
        override fun write(first: Any?, second: Any?) { calls.add(listOf(first, second)) }
        override fun onEvent(event: Event?) { calls += event }
    }

    /** A [type] whose calls record their first argument, and whose text is [name]. */
    private fun <T> fake(type: Class<T>, name: String = ""): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            if (method.name == "toString") name else { calls += args?.firstOrNull(); null }
        })

    /**
     * Debug mode plus recorder as logger sends Sentry's internal logging into calls, for tests
     * that assert on logged errors.
     */
    private fun loggingOptions() = SentryAndroidOptions().apply { isDebug = true; setLogger(recorder) }

    /**
     * Kinds 5 and 19 are built further down through other constructors that take no explicit kind.
     */
    private fun run(kind: Int, target: Any?, arg: Any?) = TaskDispatcher(kind, target, arg).run()

    /**
     * Takes the latest message Robolectric captured for the tag; last() throws when nothing was
     * logged under it, which fails the test.
     */
    private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).last().msg

    private fun completion() = TaskCompletionSource<Any?>()

    @After
    fun tearDown() {
        // runCatching because most tests never create a default app, and byName then throws
        // IllegalStateException.
        runCatching { AppRegistry.defaultApp().delete() }
        CollectionSettings.getInstance().collectionEnabled = null
    }

    @Test
    fun kinds0And1HandOnTheIntentAndTheResult() {
        val intent = Intent("go")
        run(0, object : IntentProcessor { override fun process(intent: Intent?) { calls += intent } }, intent)
        assertSame(intent, calls.single())
        // Kind 1 turns the producer's return value into the task's result and a thrown exception
        // into the task's exception, through the completion source given as argument.
        val ok = completion().also { run(1, object : ResultProducer { override fun produce() = 5 }, it) }
        assertEquals(5, ok.task.result)
        val failed = completion().also { run(1, object : ResultProducer { override fun produce() = throw IOException("x") }, it) }
        assertTrue(failed.task.exception is IOException)
    }

    @Test
    fun kind2OpensThePreferencesOnce() {
        val cache = PreferenceCache()
        // A null context opens nothing and leaves the cache empty.
        run(2, cache, null)
        assertNull(cache.preferences)
        run(2, cache, app)
        val opened = cache.preferences
        assertSame(app.getSharedPreferences("FirebasePerfSharedPrefs", Context.MODE_PRIVATE), opened)
        // A later run keeps the same SharedPreferences object instead of replacing it.
        run(2, cache, app)
        assertSame(opened, cache.preferences)
    }

    @Test
    fun kind4DeletesTheNamedApp() {
        AppRegistry("a")
        val deleted = completion().also { run(4, "a", it) }
        assertSame(UnitValue.INSTANCE, deleted.task.result)
        assertThrows(IllegalStateException::class.java) { AppRegistry.byName("a") }
        // Deleting a name that is no longer registered still completes with UnitValue.INSTANCE,
        // while an exception thrown by delete() becomes the task's exception.
        assertSame(UnitValue.INSTANCE, completion().also { run(4, "a", it) }.task.result)
        object : AppRegistry("b") { override fun delete() = throw UnsupportedOperationException() }
        assertTrue(completion().also { run(4, "b", it) }.task.exception is UnsupportedOperationException)
    }

    @Test
    fun kind6PrefersTheExplicitSettingThenTheDefaultApp() {
        // No default app exists yet, so the callback gets a ResultValue holding the
        // IllegalStateException from byName; after a default app with collection on it gets true,
        // and an explicit false in CollectionSettings then wins over the app's flag.
        run(6, recorder, BridgeHandler())
        assertTrue((calls.single() as ResultValue).value is IllegalStateException)
        AppRegistry(dataCollectionEnabled = true)
        run(6, recorder, BridgeHandler())
        CollectionSettings.getInstance().collectionEnabled = false
        run(6, recorder, BridgeHandler())
        assertEquals(listOf(ResultValue(true), ResultValue(false)), calls.drop(1))
    }

    @Test
    fun kinds3_5_7_8_9_15And16HandOnWhatTheyGet() {
        run(3, AppStartTrace(), TraceRecordBuilder("cold"))
        assertEquals("sending TraceRecord(name=cold) as FOREGROUND_BACKGROUND", logged("AppStartTrace"))
        val latch = CountDownLatch(1)
        // Kind 5 takes an intent and a latch: the latch must reach zero and the intent's action
        // must show up in the FlutterFcmService log.
        TaskDispatcher(Intent("push"), latch).run()
        assertEquals(0, latch.count)
        assertTrue(logged("FlutterFcmService").contains("push"))
        val job = JobInfoSchedulerService()
        run(7, job, null)
        // The job must be finished without a request to reschedule it.
        assertTrue(shadowOf(job).isJobFinished && !shadowOf(job).isRescheduleNeeded)
        run(8, recorder, PendingWrite("k", 1))
        val parent = FrameLayout(app)
        // startViewTransition keeps the removed child attached as a disappearing view, so
        // child.parent stays set until the transition ends; the assertNull after kind 9 checks
        // that it was ended.
        val child = android.view.View(app).also { parent.addView(it); parent.startViewTransition(it); parent.removeView(it) }
        run(9, parent, child)
        assertNull(child.parent)
        // Only the entry's key, the recorder, is expected to receive the event.
        run(15, mapOf(recorder to "unused").entries.first(), Event("e"))
        // calls now holds kind 8's pair and then kind 15's event; events are compared by payload
        // because Event is not a data class.
        assertEquals(listOf(listOf("k", 1), "e"), calls.map { if (it is Event) it.payload else it })
        run(16, BackgroundService(), JSONObject("""{"a":1}"""))
        assertTrue(logged("BackgroundService").endsWith("""{"a":1}"""))
    }

    @Test
    fun kinds10And11StoreAndLoadTheToken() {
        val client = AppCheckClient(TokenStorage(app, "k"))
        val prefs = client.storage.preferences.get() as android.content.SharedPreferences
        // With nothing stored, kind 10 still completes its task and leaves cachedToken null.
        assertTrue(completion().also { run(10, client, it) }.task.isComplete)
        assertNull(client.cachedToken)
        // Kind 11 stores the token, and the next kind 10 reads back all three fields.
        run(11, client, StoredToken("t", 1, 2))
        run(10, client, completion())
        assertEquals(listOf("t", 1L, 2L), client.cachedToken!!.run { listOf(token, receivedAt, expiresIn) })
        // Stored as a raw JWT with the unknown-type marker; the expected times follow
        // StoredToken.fromRawToken, where receivedAt is iat times 1000 and expiresIn is exp times
        // 1000 minus that.
        val jwt = "h.eyJpYXQiOjEwMCwiZXhwIjoxNjB9.s"
        prefs.edit().putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", jwt)
            .putString("com.google.firebase.appcheck.TOKEN_TYPE", "UNKNOWN_APP_CHECK_TOKEN").commit()
        run(10, client, completion())
        assertEquals(listOf(jwt, 100_000L, 60_000L), client.cachedToken!!.run { listOf(token, receivedAt, expiresIn) })
        // An unrecognised token type makes kind 10 clear every stored preference, while the token
        // already cached on the client stays.
        prefs.edit().putString("com.google.firebase.appcheck.TOKEN_TYPE", "OTHER").commit()
        assertTrue(completion().also { run(10, client, it) }.task.isComplete)
        assertTrue(prefs.all.isEmpty())
        assertEquals(jwt, client.cachedToken!!.token)
    }

    @Test
    fun kind12LinksTheBackInvokerAndPassesNulls() {
        val host = Robolectric.buildActivity(z_2::class.java).setup().get()
        val dispatcher = BackDispatcher()
        // A null host or a null dispatcher leaves the invoker unset, as addObserverForBackInvoker
        // does.
        run(12, null, dispatcher)
        run(12, host, null)
        assertNull(dispatcher.invoker)
        run(12, host, dispatcher)
        assertSame(host.onBackInvokedDispatcher, dispatcher.invoker)
    }

    @Test
    fun kinds13And14ProvideOnceAndQueueUntilResolved() {
        val handed = ArrayList<inject.ValueSource?>()
        val value = DeferredValue(handler = { handed += it })
        val first = inject.ValueSource { 1 }
        run(13, value, first)
        // Providing clears handler, sets delegate to the source and passes that source to the old
        // handler exactly once.
        assertEquals(listOf(null, first, listOf(first)), listOf(value.handler, value.delegate, handed))
        // A second provide throws and leaves the first delegate in place.
        assertThrows(IllegalStateException::class.java) { run(13, value, inject.ValueSource { 2 }) }
        assertSame(first, value.delegate)
        val set = DeferredSet()
        // Before values exists the source waits in pending; afterwards kind 14 adds the source's
        // value itself, so values gets 2 rather than the source.
        run(14, set, first)
        set.values = HashSet()
        run(14, set, inject.ValueSource { 2 })
        assertEquals(listOf(setOf(first), setOf(2)), listOf(set.pending, set.values))
    }

    @Test
    fun kinds17To21HandOnTimeoutsSpansAndLoggers() {
        val options = SentryAndroidOptions()
        run(17, H0_2(options), fake(ISentryExecutorService::class.java))
        run(18, fake(IScopes::class.java), options)
        // The fake executor records the first argument of its call under kind 17 and the fake
        // scopes under kind 18, so calls must hold the shutdown timeout and then the flush
        // timeout.
        assertEquals(listOf(options.shutdownTimeoutMillis, options.flushTimeoutMillis), calls)
        // The names passed to fake are what toString returns, which is how the log line identifies
        // the two spans.
        val span = fake(ISpan::class.java, "span1")
        TaskDispatcher(ActivityLifecycleIntegration(), span, fake(ISpan::class.java, "span2")).run()
        assertEquals("finishing spans span1 and span2", logged("Sentry"))
        run(20, H_2(), recorder)
        // Kind 20 logs the logger it was given, so the message ends with the recorder's text.
        assertTrue(logged("Sentry").endsWith(recorder.toString()))
        val shake = FeedbackShakeIntegration(app, options)
        run(21, shake, options)
        assertSame(options.logger, shake.b.f)
        assertEquals("shake detection started for $app", logged("Sentry"))
    }

    @Test
    fun kinds22And23ShowTheDialogOnlyWhenAllowed() {
        val controller = Robolectric.buildActivity(z_2::class.java).setup()
        val shake = FeedbackShakeIntegration(app, loggingOptions())
        run(22, shake, controller.get())
        assertNull(ShadowDialog.getLatestDialog())
        shake.d = true
        run(22, shake, controller.get())
        val shown = ShadowDialog.getLatestDialog() as B0
        assertTrue(shown.isShowing)
        // With a dialog already recorded on the integration, kind 22 shows no new one.
        shake.dialog = shown
        run(22, shake, controller.get())
        assertSame(shown, ShadowDialog.getLatestDialog())
        shake.dialog = null
        // An activity instance never taken through Robolectric's setup makes showing fail, and the
        // failure arrives at recorder as an ERROR instead of being thrown.
        run(22, shake, z_2())
        assertEquals(listOf(SentryLevel.ERROR, "Failed to show feedback dialog on shake."), calls.single())
        val dialog = B0(controller.get(), null, null)
        // Once the activity is finishing, kind 23 does not show the dialog and kind 22 shows no
        // new one; a fresh running activity then lets kind 23 show it.
        controller.get().finish()
        run(23, dialog, controller.get())
        run(22, shake, controller.get())
        assertTrue(!dialog.isShowing && ShadowDialog.getLatestDialog() === shown)
        run(23, dialog, Robolectric.buildActivity(Activity::class.java).setup().get())
        assertTrue(dialog.isShowing)
    }

    @Test
    fun kind24ClosesTheManagerAndLogsFailures() {
        val anr = AnrProfilingIntegration(recorder)
        // A null manager is accepted without any call to recorder; a close() that throws is logged
        // as a WARNING, the only entry in calls.
        run(24, anr, null)
        run(24, anr, io.sentry.android.core.anr.d_2())
        assertEquals("ANR profile manager closed", logged("Sentry"))
        run(24, anr, object : io.sentry.android.core.anr.d_2() { override fun close() = throw IOException() })
        assertEquals(listOf(listOf(SentryLevel.WARNING, "Failed to close AnrProfileManager")), calls)
    }

    @Test
    fun kind25SetsTheFieldEvenWithoutALooper() {
        val onMain = SentryFrameMetricsCollector()
        run(25, onMain, recorder)
        assertNotNull(onMain.B)
        assertEquals("mLastFrameTimeNanos", onMain.C.name)
        val elsewhere = SentryFrameMetricsCollector()
        // A plain Thread has no Looper; the run there must still complete without throwing and log
        // exactly one ERROR to recorder.
        Thread { run(25, elsewhere, recorder) }.apply { start(); join() }
        assertEquals(listOf(null, "mLastFrameTimeNanos"), listOf(elsewhere.B, elsewhere.C.name))
        assertEquals(SentryLevel.ERROR, (calls.single() as List<*>)[0])
    }

    @Test
    fun kinds26To28ReachTheNativeScope() {
        val observer = io.sentry.android.ndk.d_2(loggingOptions())
        run(26, observer, x1_2("trace", x1_2.SpanId("span")))
        assertEquals("trace trace span", logged("SentryNdk"))
        val crumb = Breadcrumb(Date(1)).apply { level = SentryLevel.WARNING; message = "m"; category = "c"; type = "t" }
        run(27, observer, crumb)
        // Breadcrumb fields are logged in a fixed order, with the timestamp in ISO-8601 UTC and
        // the data map as JSON, or null while the map is empty.
        assertEquals("breadcrumb warning m c t 1970-01-01T00:00:00.001Z null", logged("SentryNdk"))
        crumb.data["a"] = 1
        run(27, observer, crumb)
        assertTrue(logged("SentryNdk").endsWith("""Z {"a":1}"""))
        // NaN cannot be written as JSON, so the data falls back to null and one ERROR is logged.
        crumb.data["n"] = Double.NaN
        run(27, observer, crumb)
        assertTrue(logged("SentryNdk").endsWith("Z null"))
        assertEquals(listOf(SentryLevel.ERROR, "Breadcrumb data is not serializable."), calls.single())
        run(28, observer, User().apply { id = "1"; email = "e"; ipAddress = "ip"; username = "u" })
        assertEquals("user 1 e ip u", logged("SentryNdk"))
        // A null user logs a removal instead of user fields.
        run(28, observer, null)
        assertEquals("user removed", logged("SentryNdk"))
    }

    @Test
    fun otherKindsHandTheLatchToTheReplay() {
        val latch = CountDownLatch(2)
        // Kind 29 and an unlisted kind such as -1, even with a null target, each count the shared
        // latch down once, taking it from 2 to 0.
        run(29, ReplayIntegration(), latch)
        run(-1, null, latch)
        assertEquals(0, latch.count)
    }
}
