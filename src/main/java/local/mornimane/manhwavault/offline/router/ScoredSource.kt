package local.mornimane.manhwavault.offline.router

/** One ranked router candidate, ordered by [score]. */
data class ScoredSource(
    val source: String,
    val releaseId: Long?,
    val family: String,
    val serverRank: Int,
    val circuit: CircuitPhase,
    val etaSec: Double,
    val failureRate: Double,
    val score: Double,
)
