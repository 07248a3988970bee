package app.dispatch

import android.content.Intent

/** Handed in by the dispatcher's caller (kind 0). */
interface IntentProcessor {
    fun process(intent: Intent?)
}
