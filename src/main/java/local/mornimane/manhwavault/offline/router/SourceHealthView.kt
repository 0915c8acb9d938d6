/*
 * Holds one source's sampled health row, listed in RouterHealthView's sources.
 */
package local.mornimane.manhwavault.offline.router

data class SourceHealthView(
    val source: String,
    val family: String?,
    val ewmaResolveMs: Double,
    val failureRate: Double,
)
