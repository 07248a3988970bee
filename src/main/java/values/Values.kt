package values

/** A result handed to a callback: a value, or the exception that replaced it. */
data class ResultValue(val value: Any?)

/** The result of a call that returns nothing. */
enum class UnitValue { INSTANCE }
