package app.dispatch

/** Handed in by the dispatcher's caller (kind 1). */
interface ResultProducer {
    fun produce(): Any?
}
