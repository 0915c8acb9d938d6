package local.mornimane.manhwavault.offline.router

import local.mornimane.manhwavault.offline.contracts.Lane
import local.mornimane.manhwavault.offline.contracts.ReleaseRef
import local.mornimane.manhwavault.offline.contracts.SourceMode

/**
 * Immutable per-series selection input. Scoring runs over this snapshot.
 */
data class SourceSelectionInput(
    val lane: Lane,
    val mode: SourceMode,
    val estPages: Int,
    val knownReleases: List<ReleaseRef>,
    val serverOrder: List<String>,
    val primarySource: String?,
    val excludedReleases: Set<Long>,
    val excludedSources: Set<String>,
    val steering: Boolean,
    val sourceFamilies: Map<String, String>,
    val families: Map<String, FamilyStats>,
    val sources: Map<String, SourceStats>,
)
