package components

import inject.ValueSource

/** A value provided once, later than it is asked for; [delegate] is UNSET until then, and [handler] waits for it. */
class DeferredValue(var handler: ((ValueSource?) -> Unit)? = null) {
    var delegate: ValueSource? = UNSET

    companion object {
        val UNSET = ValueSource { null }
    }
}

/** A set whose sources wait in [pending] until [values] exists. */
class DeferredSet {
    var values: MutableSet<Any?>? = null
    val pending: MutableSet<ValueSource?> = HashSet()
}
