/*
 * Holds one request's source selection as immutable values: an optional preferred release and
 * source, sets of excluded releases and sources, and two flags.
 */
package local.mornimane.manhwavault.offline.contracts

data class SourceChoice(
    val preferRelease: Long?,
    val preferSource: String?,
    val releaseOnly: Boolean,
    val excludeReleases: Set<Long>,
    val excludeSources: Set<String>,
    val fresh: Boolean,
) {
    companion object {
        /**
         * Preset with no preference, nothing excluded, and both flags off.
         */
        val SERVER_DEFAULT = SourceChoice(
            preferRelease = null,
            preferSource = null,
            releaseOnly = false,
            excludeReleases = emptySet(),
            excludeSources = emptySet(),
            fresh = false,
        )
    }
}
