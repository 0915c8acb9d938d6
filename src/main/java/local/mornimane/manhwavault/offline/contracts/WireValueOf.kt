/*
 * Maps a wire string to its enum constant, or null if absent or unmatched.
 */
package local.mornimane.manhwavault.offline.contracts

inline fun <reified E> wireValueOf(value: String?): E? where E : Enum<E>, E : WireEnum {
    if (value == null) return null
    return enumValues<E>().firstOrNull { it.wire == value }
}
