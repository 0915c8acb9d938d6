package local.mornimane.manhwavault.offline.router

/** A sampled view of the router-health table (source + family). */
data class RouterHealthView(
    val atMs: Long,
    val families: List<Pair<FamilyHealthView, Int>>,
    val sources: List<SourceHealthView>,
)
