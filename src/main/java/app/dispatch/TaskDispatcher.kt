/*
 * Packs many small, unrelated jobs into one Runnable: the constructor stores an integer kind plus
 * two untyped slots, and run() switches on kind and casts target and arg to the types that branch
 * expects. A caller must pair each kind with matching objects, because a mismatch shows up only as
 * a ClassCastException when run() executes, not at construction. Several branches report back
 * through a TaskCompletionSource passed as arg, so the thread that scheduled the work can wait on
 * its Task. The two secondary constructors fix the kind and the slot order for two cases.
 */
package app.dispatch

import activity.BackDispatcher
import activity.BackInvokerHost
import android.app.Activity
import android.app.Application
import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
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
import enums.EnumOrdinals
import events.Event
import events.EventSubscriber
import id.flutter.flutter_background_service.BackgroundService
import inject.ValueSource
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import io.sentry.Breadcrumb
import io.sentry.DateUtils
import io.sentry.H0_2
import io.sentry.ILogger
import io.sentry.IScopes
import io.sentry.ISentryExecutorService
import io.sentry.ISpan
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.android.core.ActivityLifecycleIntegration
import io.sentry.android.core.B0
import io.sentry.android.core.FeedbackShakeIntegration
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.android.core.anr.AnrProfilingIntegration
import io.sentry.android.core.internal.util.SentryFrameMetricsCollector
import io.sentry.android.core.w0_2
import io.sentry.android.replay.ReplayIntegration
import io.sentry.ndk.NativeScope
import io.sentry.protocol.User
import io.sentry.x1_2
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CountDownLatch
import org.json.JSONException
import org.json.JSONObject
import perfconfig.PreferenceCache
import perfmetrics.AppState
import perfmetrics.TraceRecordBuilder
import records.PendingWrite
import records.WriteTarget
import settings.CollectionSettings
import values.ResultValue
import values.UnitValue

/** Runs one of several small tasks, chosen by [kind], on [target] and [arg]. */
class TaskDispatcher(@JvmField val kind: Int, @JvmField val target: Any?, @JvmField val arg: Any?) : Runnable {
    /**
     * Nothing is returned. Results leave only through completion sources, callbacks, shared
     * preferences or native calls, and any exception a branch does not catch propagates to whoever
     * runs this Runnable.
     */
    override fun run() {
    // Any kind not listed, including negative numbers, reaches the final else branch, which casts
    // the slots for ReplayIntegration.x.
    when (kind) {
          0 -> (target as IntentProcessor).process(arg as Intent?)
          1 -> { val t = (target as ResultProducer)
                             val src = (arg as TaskCompletionSource<Any?>)
                             // Any Exception from produce() is moved into the Task instead of
                             // escaping run(), so a waiter sees either a result or an error.
                             try { src.setResult(t.produce()) } catch (e: Exception) { src.setException(e) }
                         }
          // The preferences are opened at most once. If they are already set, or no Context was
          // given, nothing happens. The file is opened on whichever thread runs this task.
          2 -> { val c = (target as PreferenceCache); val ct = (arg as Context?); if (c.preferences == null && ct != null) { c.preferences = ct.getSharedPreferences("FirebasePerfSharedPrefs", Context.MODE_PRIVATE).also { it.contains("") } } }
          3 -> { val t = (target as AppStartTrace)
                             val m = (arg as TraceRecordBuilder)
                              t.b.c(m.build(), AppState.FOREGROUND_BACKGROUND)
                             }
          4 -> { val appId = target as String?
                             val src = (arg as TaskCompletionSource<Any?>)
                             // The IllegalStateException clause comes first, so that exception
                             // counts as success and the Task still gets UnitValue. Any other
                             // Exception from byName or delete fails the Task.
                             try {
                                AppRegistry.byName(appId).delete()
                                src.setResult(UnitValue.INSTANCE)
                             } catch (s: java.lang.IllegalStateException) {
                                src.setResult(UnitValue.INSTANCE)
                             } catch (s: Exception) { src.setException(s) }
                         }
          // The (Intent, CountDownLatch) constructor builds this kind. It puts the latch in target
          // and the intent in arg.
          5 -> { val intent = (arg as Intent?)
              val latch = (target as CountDownLatch?)
                 FlutterFirebaseMessagingBackgroundService.z.a(intent, latch)
              }
          6 -> {
              val fn = (target as ResultCallback)
              val src = (arg as BridgeHandler)
              try {
                  val enabled: Boolean? = CollectionSettings.getInstance().collectionEnabled
                  // An explicit true or false from the settings wins. Only a null setting falls
                  // back to the default app's flag. For example, if the setting is null and the
                  // app reports true, the callback gets ResultValue(true).
                  val value = enabled ?: AppRegistry.defaultApp().isDataCollectionEnabled()
                  fn.invoke(ResultValue(value))
              } catch (e: Exception) {
                  // Failures, including those from defaultApp(), go to the same callback through
                  // failWith rather than out of run().
                  BridgeHandler.failWith(fn, e)
              }
          }
          // Passing false tells JobScheduler that this job does not need to be rescheduled.
          7 -> { (target as JobInfoSchedulerService).jobFinished(arg as JobParameters?, false) }
          8 -> { val f = (target as WriteTarget)
                             val v = (arg as PendingWrite)
                             f.write(v.first, v.second) }
          9 -> { (target as ViewGroup).endViewTransition(arg as View?) }
          10 -> { val t = (target as AppCheckClient)
                             val src = (arg as TaskCompletionSource<Any?>)
                             val store = t.storage
                             val logTag = TokenStorage.log.tag
                             var parsedToken: StoredToken? = null
                             // Both stored strings must be present. If either is missing, nothing
                             // is parsed, cachedToken keeps its old value, and the Task still
                             // completes.
                             val type = (store.preferences.get() as SharedPreferences).getString("com.google.firebase.appcheck.TOKEN_TYPE", null)
                             val token = (store.preferences.get() as SharedPreferences).getString("com.google.firebase.appcheck.APP_CHECK_TOKEN", null)
                             if (type != null && token != null) {
                                  try {
                                      // Token type as a number: 1 is DEFAULT_APP_CHECK_TOKEN, 2 is UNKNOWN_APP_CHECK_TOKEN.
                                      val tk =
                                                if (type.equals("DEFAULT_APP_CHECK_TOKEN")) 1
                                                else if (type.equals("UNKNOWN_APP_CHECK_TOKEN")) 2
                                                else throw IllegalArgumentException("No enum constant com.google.firebase.appcheck.internal.StorageHelper.TokenType.".plus(type))
                                      // An ordinal of 0 parses the stored string as JSON. An
                                      // ordinal of 1 uses the string as a raw token. Any other
                                      // value is only logged.
                                      when (EnumOrdinals.ordinalOf(tk)) { 0 -> parsedToken = StoredToken.fromJson(token); 1 -> parsedToken = StoredToken.fromRawToken(token); else -> Log.e(logTag, "Reached unreachable section in #retrieveAppCheckToken()", null) }
                                  } catch (e: IllegalArgumentException) {
                                      // An unrecognised type string lands here. Both keys are
                                      // removed so that the bad entry is not read again on the
                                      // next load.
                                      Log.e(logTag, "Failed to parse TokenType of stored token  with type [$type] with exception: ${e.message}", null)
                                      (store.preferences.get() as SharedPreferences).edit().remove("com.google.firebase.appcheck.APP_CHECK_TOKEN").remove("com.google.firebase.appcheck.TOKEN_TYPE").apply()
                                  }
                             }
                             if (parsedToken != null) t.cachedToken = parsedToken
                             // Completing with null only signals that the load attempt ended.
                             // Callers must read cachedToken to see whether a token was found.
                             src.setResult(null) }
          11 -> { val t = (target as AppCheckClient)
                             val newToken = (arg as StoredToken)
                             val store = t.storage
                             when (newToken) {
                                  is StoredToken -> {
                                       // If building the JSON fails, payload is null. The editor
                                       // then treats putString(key, null) as a removal, but
                                       // TOKEN_TYPE is still written, so a later load in kind 10
                                       // finds no token and skips parsing.
                                       val payload = try {
                                           val json = JSONObject()
                                           json.put("token", newToken.token)
                                           json.put("receivedAt", newToken.receivedAt)
                                           json.put("expiresIn", newToken.expiresIn)
                                           json.toString()
                                       } catch (e: JSONException) {
                                           Log.e("b2.b", "Could not serialize token: ${e.message}")
                                           null
                                       }
                                       (store.preferences.get() as SharedPreferences).edit()
                                          .putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", payload)
                                          .putString("com.google.firebase.appcheck.TOKEN_TYPE", "DEFAULT_APP_CHECK_TOKEN")
                                          .apply()
                                  }
                                  else -> (store.preferences.get() as SharedPreferences).edit().putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", newToken.token).putString("com.google.firebase.appcheck.TOKEN_TYPE", "UNKNOWN_APP_CHECK_TOKEN").apply()
                             }
                          }
          // The cast objects are handed on unchanged; a null in either slot is passed through as
          // null.
          12 -> BackInvokerHost.addObserverForBackInvoker(target as androidx.fragment.app.z_2?, arg as BackDispatcher?)
          13 -> { val p = (target as DeferredValue)
                             val c = (arg as ValueSource?)
                             // UNSET marks a value that has not been provided yet. A second call
                             // throws before any field is changed.
                             if (p.delegate !== DeferredValue.UNSET) throw IllegalStateException("provide() can be called only once.")
                             // The handler is cleared and the delegate is set inside one lock, so
                             // code synchronising on p never sees only one of the two changes; the
                             // handler that was waiting then gets the new source.
                             synchronized(p) { val h = p.handler; p.handler = null; p.delegate = c; h }?.invoke(c)
                           }
          14 -> { val n = (target as DeferredSet)
                             val c = (arg as ValueSource?)
                             // Before values exists, sources are queued unresolved in pending, and
                             // null is accepted there. Once values exists, each source is resolved
                             // at once with get(), and a null source then throws.
                             synchronized(n) { val l = n.values; if (l == null) n.pending.add(c) else l.add(c!!.get()) }
                           }
          // The target is a map entry whose key is the subscriber. The entry's value is not used.
          15 -> { ((target as Map.Entry<*, *>).key as EventSubscriber).onEvent(arg as Event?)
                                         }
          16 -> { val b = (target as BackgroundService?)
                             val de = (arg as JSONObject?)
                             BackgroundService.a(b, de) }
          17 -> (arg as ISentryExecutorService).close((target as H0_2).options.shutdownTimeoutMillis)
          18 -> { val scopes = (target as IScopes)
          val options = (arg as SentryOptions)
          // The flush is bounded by flushTimeoutMillis taken from the options passed in arg.
          scopes.flush(options.flushTimeoutMillis) }
          // The three-argument constructor builds this kind. It stores the first span as target
          // and the second as arg.
          19 -> { ActivityLifecycleIntegration.f((target as ISpan?), (arg as ISpan?)) }
          20 -> (target as io.sentry.android.core.H_2).d(arg as ILogger?)
          21 -> { val s = (target as FeedbackShakeIntegration)
                             val options = (arg as SentryAndroidOptions)
                             val detector: w0_2 = s.b
                             val application: Application = s.a
                             val logger = options.logger
                             // The logger assignment and the b(application) call run under the
                             // detector's monitor, so other code locking the same object sees both
                             // steps or neither.
                             synchronized(detector) {
                                  detector.f = logger
                                  detector.b(application)
                             } }
          22 -> { val s = (target as FeedbackShakeIntegration)
                             val activity = (arg as Activity)
                             // A dialog is built only when s.d is true and s.a(activity) returns
                             // false, and only if the activity is still alive.
                             if (s.d && !s.a(activity)) {
                                  if (!activity.isFinishing && !activity.isDestroyed) {
                                      var dialog: B0? = null
                                      try {
                                          dialog = B0(activity, null, null)
                                          dialog.show()
                                      } catch (e: Throwable) {
                                          if (dialog != null) s.d(dialog)
                                          s.c.getLogger().log(SentryLevel.ERROR, "Failed to show feedback dialog on shake.", e)
                                      }
                                  }
                             } }
          23 -> { val dialog = (target as B0)
          val activity = (arg as Activity)
          // The lifecycle state is checked again because this may run after the activity has begun
          // finishing.
          if (!activity.isFinishing && !activity.isDestroyed) dialog.show() }
          24 -> { val t = target as AnrProfilingIntegration
val manager = arg as io.sentry.android.core.anr.d_2?
manager?.let { try { it.close() } catch (e: IOException) { t.z.log(SentryLevel.WARNING, "Failed to close AnrProfileManager") } } }
          25 -> { val t = (target as SentryFrameMetricsCollector)
val logger = (arg as ILogger)
// Each lookup has its own try block, so a failure in one does not skip the other.
// Choreographer.getInstance() throws on a thread without a Looper.
try {
    t.B = Choreographer.getInstance()
} catch (e: Throwable) {
    logger.log(SentryLevel.ERROR, "Error retrieving Choreographer instance. Slow and frozen frames will not be reported.", e)
}
try {
    // Only NoSuchFieldException is caught. If the field is absent, C keeps whatever value it had
    // before.
    t.C = Choreographer::class.java.getDeclaredField("mLastFrameTimeNanos")
    t.C.setAccessible(true)
} catch (e: NoSuchFieldException) {
    logger.log(SentryLevel.ERROR, "Unable to get the frame timestamp from the choreographer: ", e)
} }
          26 -> { val ndkScopeObserver = target as io.sentry.android.ndk.d_2
          val x1 = arg as x1_2
          // The first value is sent to native code as its string form, together with the result of
          // a().
          NativeScope.nativeSetTrace(x1.a.toString(), x1.b.a()) }
          27 -> { val ndkScopeObserver = (target as io.sentry.android.ndk.d_2)
          val breadcrumb = (arg as Breadcrumb)
          // Locale.ROOT keeps the lowercased level independent of the device language. For
          // example, a Turkish locale would otherwise change how "I" is lowercased.
          val level = breadcrumb.level?.name?.lowercase(Locale.ROOT)
          val timestamp = DateUtils.getTimestamp(breadcrumb.timestamp)
          var data: String? = null
          try {
              val map = breadcrumb.data
              // Only non-empty data is serialised. An empty map leaves data null, and so does a
              // serialisation failure, which is logged while the breadcrumb is still sent without
              // data.
              if (map.isNotEmpty()) data = ndkScopeObserver.a.getSerializer().serialize(map)
          } catch (e: Throwable) {
              ndkScopeObserver.a.getLogger().log(SentryLevel.ERROR, e, "Breadcrumb data is not serializable.")
          }
          NativeScope.nativeAddBreadcrumb(level, breadcrumb.message, breadcrumb.category, breadcrumb.type, timestamp, data) }
          28 -> { val ndkScopeObserver = (target as io.sentry.android.ndk.d_2)
                        val user = (arg as User?)
                        // A null user clears the native user instead of setting empty fields.
                        if (user == null) NativeScope.nativeRemoveUser()
                        else NativeScope.nativeSetUser(user.id, user.email, user.ipAddress, user.username) }
          else -> ReplayIntegration.x(target as ReplayIntegration?, arg as CountDownLatch?)
        }
    }
    /**
     * The parameters are stored crosswise: the latch becomes target and the intent becomes arg,
     * which is the order kind 5 reads them in.
     */
    constructor(intent: Intent, latch: CountDownLatch) : this(5, latch, intent) {}
    constructor(t: ActivityLifecycleIntegration, b: ISpan, c: ISpan) : this(19, b, c) {}
}
