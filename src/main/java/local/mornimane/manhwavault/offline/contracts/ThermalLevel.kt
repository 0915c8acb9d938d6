/*
 * Three thermal levels, declared from normal to severe, each mapped to a lowercase wire string.
 */
package local.mornimane.manhwavault.offline.contracts

enum class ThermalLevel(override val wire: String) : WireEnum {
    NORMAL("normal"),
    MODERATE("moderate"),
    SEVERE("severe"),
}
