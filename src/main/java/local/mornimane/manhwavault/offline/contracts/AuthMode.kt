/*
 * Authentication modes, each paired with its lowercase wire string.
 */
package local.mornimane.manhwavault.offline.contracts

enum class AuthMode(override val wire: String) : WireEnum {
    ENGINE_TOKEN("engine-token"),
    BORROWED("borrowed"),
    NONE("none"),
}
