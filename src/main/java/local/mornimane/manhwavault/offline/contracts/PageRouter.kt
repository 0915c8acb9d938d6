package local.mornimane.manhwavault.offline.contracts

/**
 * Routing and fetching seam used by the offline pipeline.
 */
interface PageRouter {

    /**
     * Resolves one chapter for [owner] from the given source choice.
     *
     * @param owner the scope that owns the work -- an opaque string here.
     */
    suspend fun resolveChapter(
        owner: String,
        seriesId: Long,
        chapterId: Long,
        lane: Lane,
        choice: SourceChoice?,
        hedgeCandidates: List<String>
    ): ApiResult<ResolvedChapter>

    /** Picks the source for a series. */
    fun chooseSource(context: SeriesSourceContext): SourceChoice

    /** Fetches and publishes one page. */
    suspend fun fetchPage(job: PageJob): PageOutcome

    /** The hedging decision for a chapter's progress. */
    fun hedgeAdvice(
        view: ChapterProgressView,
        alternatives: List<ReleaseRef>,
        serverOrder: List<String>
    ): HedgeAdvice

    /** Cancels the transfer started under [attemptKey]. */
    fun cancelAttempt(attemptKey: String)

    /** Releases everything held for [owner]. */
    fun clearOwner(owner: String)

    /** Runs one health flush on demand. */
    suspend fun flushHealth()

    /** The host family of [url]. */
    fun familyOf(url: String): String

    /** Reports a change in queued pages and bytes for a family and lane. */
    fun reportQueued(family: String, lane: Lane, deltaPages: Int, deltaBytes: Long)

    /** Queued work for [family], in seconds. */
    fun backlogSeconds(family: String): Double
}
