/*
 * Minimal trace types: one app state and a name-only trace record.
 */
package perfmetrics

enum class AppState { FOREGROUND_BACKGROUND }

data class TraceRecord(val name: String)

class TraceRecordBuilder(private val name: String) {
    fun build() = TraceRecord(name)
}
