/*
 * Names the reason a release was chosen; each constant overrides WireEnum's wire with a lowercase,
 * hyphenated string.
 */
package local.mornimane.manhwavault.offline.contracts

enum class SelectedBy(override val wire: String) : WireEnum {
    SERVER("server"),
    DEVICE_HEALTH("device-health"),
    RESOLVE_HEDGE("resolve-hedge"),
    STALL_HEDGE("stall-hedge"),
    FAILURE_FALLBACK("failure-fallback"),
    USER("user")
}
