package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.WireEnum

/** Role of an attempt. */
enum class AttemptRole(override val wire: String) : WireEnum { PRIMARY("primary"), HEDGE("hedge"), REPAIR("repair") }
