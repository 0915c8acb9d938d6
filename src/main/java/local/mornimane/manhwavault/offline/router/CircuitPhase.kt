/*
 * Lists the three breaker phases that CircuitRules.phase returns, each with its wire string.
 */
package local.mornimane.manhwavault.offline.router

import local.mornimane.manhwavault.offline.contracts.WireEnum

enum class CircuitPhase(override val wire: String) : WireEnum {
    CLOSED("closed"),
    OPEN("open"),
    HALF_OPEN("half-open"),
}
