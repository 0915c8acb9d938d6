package local.mornimane.manhwavault.offline.engine

/**
 * Reads, shared by a transaction inside a commit and by a standalone snapshot.
 */
interface EngineReader {
    /**
     * Returns null when the key is absent; the loaded state then leaves that key out.
     */
    fun meta(key: String): String?

    fun jobs(): List<JobRow>

    fun job(owner: String, seriesId: Long): JobRow?

    fun chapters(owner: String, seriesId: Long): List<ChapterRow>

    fun allChapters(): List<ChapterRow>

    /**
     * May include attempts that are not live; the state mirror filters them by state.live when
     * loading.
     */
    fun attempts(): List<AttemptRow>

    fun attempt(attemptId: String): AttemptRow?

    /** Pages of one attempt. */
    fun pages(attemptId: String): List<PageRow>

    /**
     * Generation stored for the series' tombstone, or null when there is none.
     */
    fun tombstone(owner: String, seriesId: Long): Long?

    fun seriesSources(owner: String, seriesId: Long): List<SeriesSourceRow>

    /** All subscriptions of the account. */
    fun subscriptions(owner: String): List<SubscriptionRow>

    /** The owner's commits after [afterSeq], at most [limit]. */
    fun commitsAfter(owner: String, afterSeq: Long, limit: Int): List<CommitRow>

    fun countCommits(owner: String, unackedOnly: Boolean): Int

    /**
     * Maximum across all owners; the mirror compares it with the stored last_commit_seq.
     */
    fun maxCommitSeq(): Long

    /** The owner's last commit seq. */
    fun lastCommitSeq(owner: String): Long

    /** The last seq acked by the owner. */
    fun lastAckedSeq(owner: String): Long

    /** All unacked commits. */
    fun unackedCommits(): List<CommitRow>

    /** Commits with unfinished deletes. */
    fun commitsPendingDeletes(): List<CommitRow>
}
