/*
 * Reasons for pausing, each paired with the lowercase string used as its wire value.
 */
package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.WireEnum

enum class PauseReason(override val wire: String) : WireEnum { USER("user"), STORAGE("storage"), STOPPED_BY_USER("stopped-by-user") }
