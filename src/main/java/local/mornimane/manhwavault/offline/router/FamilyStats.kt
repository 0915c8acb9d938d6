package local.mornimane.manhwavault.offline.router

/** Vista read-only dei segnali per famiglia. */
data class FamilyStats(
    val samples: Int,
    val ewmaBytesPerSec: Double?,
    val ewmaTtfbMs: Double?,
    val ewmaPageBytes: Double?,
    val cap: Int,
    val backlogPages: Int,
    val circuit: CircuitPhase,
    val openUntilMs: Long?,
    val successRatio: Double,
)
