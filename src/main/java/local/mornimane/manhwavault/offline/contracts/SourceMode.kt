/*
 * Three source modes, each paired with the lowercase string it uses on the wire.
 */
package local.mornimane.manhwavault.offline.contracts

enum class SourceMode(override val wire: String) : WireEnum {
    BALANCED("balanced"),
    CONSISTENT("consistent"),
    FASTEST("fastest"),
}
