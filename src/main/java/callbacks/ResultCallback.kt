package callbacks

import values.ResultValue

/** Handed in by the dispatcher's caller (kind 6). */
interface ResultCallback {
    fun invoke(result: ResultValue)
}
