package inject

/** Supplies a value when asked. */
fun interface ValueSource {
    fun get(): Any?
}
