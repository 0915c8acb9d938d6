/*
 * Contract the reader router depends on: it reports the source mode, source families and
 * per-family or per-source stats, picks a release for a chapter, resolves chapters, fetches pages
 * and exposes the offline policy.
 */
package local.mornimane.manhwavault.offline.router

import local.mornimane.manhwavault.offline.contracts.ApiResult
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.PageJob
import local.mornimane.manhwavault.offline.contracts.PageOutcome
import local.mornimane.manhwavault.offline.contracts.ReleaseRef
import local.mornimane.manhwavault.offline.contracts.ResolvedChapter
import local.mornimane.manhwavault.offline.contracts.SourceChoice
import local.mornimane.manhwavault.offline.contracts.SourceMode

interface ReaderRouting {
    fun sourceMode(): SourceMode
    fun familyOfUrl(url: String): String
    fun isMangadex(source: String, family: String): Boolean
    fun steering(): Boolean
    fun familyOfSource(source: String): String
    fun familyStats(family: String): FamilyStats
    fun sourceStats(source: String): SourceStats

    /**
     * This call does not suspend, and it takes the mode as an argument, so a caller may pass
     * sourceMode() or another mode.
     */
    fun readerSelection(
        owner: String,
        seriesId: Long,
        chapterId: Long,
        excludeReleases: Set<Long>,
        extraKnown: List<ReleaseRef>,
        mode: SourceMode,
    ): SourceSelection

    /**
     * This call suspends, and its result is wrapped in ApiResult; onRequestStarted is optional and
     * null by default.
     */
    suspend fun resolve(
        owner: String,
        seriesId: Long,
        chapterId: Long,
        choice: SourceChoice,
        hedgeCandidates: List<String>,
        onRequestStarted: (() -> Unit)? = null,
    ): ApiResult<ResolvedChapter>

    suspend fun fetch(job: PageJob): PageOutcome
    /**
     * Declared as a property, unlike sourceMode() and steering(), which are functions.
     */
    val policy: OfflinePolicy
}
