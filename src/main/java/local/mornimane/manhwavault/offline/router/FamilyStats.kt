package local.mornimane.manhwavault.offline.router

/** Read-only view of the signals of one family. */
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
