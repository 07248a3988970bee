package enums

object EnumOrdinals {
    /** The ordinal of a token type numbered from 1, as kind 10 switches on it. */
    fun ordinalOf(type: Int) = type - 1
}
