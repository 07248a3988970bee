package bridge

import callbacks.ResultCallback
import values.ResultValue

/** Reports results of calls made across the platform bridge. */
class BridgeHandler {
    companion object {
        /** The callback gets a ResultValue carrying the failure. */
        fun failWith(callback: ResultCallback, e: Exception) = callback.invoke(ResultValue(e))
    }
}
