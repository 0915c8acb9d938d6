/*
 * Keeps three lock-guarded maps of what selection contexts and resolve results have taught about
 * an owner's series and chapters, so later lookups need no new request. rememberContext and
 * rememberResolve are the only writers, and both merge release lists through remember, so a
 * chapter's known list only grows until clearOwner drops every entry for that owner from all three
 * maps.
 */
package local.mornimane.manhwavault.offline.router

import local.mornimane.manhwavault.offline.contracts.ReleaseRef
import local.mornimane.manhwavault.offline.contracts.ResolvedChapter
import local.mornimane.manhwavault.offline.contracts.SeriesSourceContext

/**
 * What the router has learned per owner: each series' server order and primary source from the
 * engine's selection contexts, the releases known per chapter, and the source and expiry of every
 * resolved release. Thread-safe.
 */
class SeriesProfiles {

    data class Profile(val serverOrder: List<String>, val primarySource: String?)

    data class Release(val source: String, val expiresAtMs: Long?)

    private val lock = Any()
    private val profiles = HashMap<Pair<String, Long>, Profile>()
    private val known = HashMap<Pair<String, Long>, List<ReleaseRef>>()
    /**
     * Keyed by release chapter id alone; the owner rides in the value so clearOwner can find it,
     * and a later resolve of the same release by another owner replaces the entry.
     */
    private val releases = HashMap<Long, Pair<String, Release>>()

    fun profile(owner: String, seriesId: Long): Profile? = synchronized(lock) { profiles[owner to seriesId] }

    fun knownReleases(owner: String, chapterId: Long): List<ReleaseRef> =
        synchronized(lock) { known[owner to chapterId] ?: emptyList() }

    fun release(chapterId: Long): Release? = synchronized(lock) { releases[chapterId]?.second }

    fun rememberContext(ctx: SeriesSourceContext) {
        synchronized(lock) {
            profiles[ctx.owner to ctx.seriesId] = Profile(ctx.serverOrder, ctx.primarySource)
            remember(ctx.owner, ctx.chapterId, ctx.knownReleases)
        }
    }

    fun rememberResolve(owner: String, seriesId: Long, resolved: ResolvedChapter) {
        synchronized(lock) {
            releases[resolved.release.chapterId] =
                owner to Release(resolved.release.source, resolved.expiresAtMs)
            // Stored refs come before the new list, and within it the resolved release comes
            // before its alternatives.
            remember(owner, resolved.requestedChapterId, listOf(resolved.release) + resolved.alternatives)
        }
    }

    fun clearOwner(owner: String) {
        synchronized(lock) {
            profiles.keys.removeAll { it.first == owner }
            known.keys.removeAll { it.first == owner }
            releases.values.removeAll { it.first == owner }
        }
    }

    // Earlier entries win per release chapter id.
    private fun remember(owner: String, chapterId: Long, refs: List<ReleaseRef>) {
        val key = owner to chapterId
        // E.g. stored [1001/alpha] merged with [1001/beta, 2001/beta] gives [1001/alpha,
        // 2001/beta].
        known[key] = ((known[key] ?: emptyList()) + refs).distinctBy { it.chapterId }
    }
}
