package events

/** An event published to subscribers. */
class Event(val payload: Any?)

/** Handed in by the dispatcher's caller (kind 15). */
interface EventSubscriber {
    fun onEvent(event: Event?)
}
