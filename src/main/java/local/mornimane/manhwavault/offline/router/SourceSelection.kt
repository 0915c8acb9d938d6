/*
 * Bundles the final SourceChoice with the full ranking and its top entry.
 */
package local.mornimane.manhwavault.offline.router

import local.mornimane.manhwavault.offline.contracts.SourceChoice

data class SourceSelection(
    val choice: SourceChoice,
    val ranked: List<ScoredSource>,
    val winner: ScoredSource?,
)
