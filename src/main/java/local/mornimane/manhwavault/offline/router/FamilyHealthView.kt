package local.mornimane.manhwavault.offline.router

/** Health view of one family. */
data class FamilyHealthView(
    val family: String,
    val cap: Int,
    val ceiling: Int,
    val ewmaBytesPerSec: Double,
    val p50PageMs: Long,
    val p50TtfbMs: Long,
    val successRatio: Double,
    val circuit: CircuitPhase,
    val openUntilMs: Long?,
    val pausedUntilMs: Long?,
)
