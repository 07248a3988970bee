package records

data class PendingWrite(val first: Any?, val second: Any?)

/** Handed in by the dispatcher's caller (kind 8). */
interface WriteTarget {
    fun write(first: Any?, second: Any?)
}
