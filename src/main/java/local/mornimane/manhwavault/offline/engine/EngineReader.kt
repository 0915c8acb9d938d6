package local.mornimane.manhwavault.offline.engine

/**
 * Чтение — общее для транзакции внутри коммита и для отдельного снимка.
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

    /** Позиции одной попытки. */
    fun pages(attemptId: String): List<PageRow>

    /**
     * Generation stored for the series' tombstone, or null when there is none.
     */
    fun tombstone(owner: String, seriesId: Long): Long?

    fun seriesSources(owner: String, seriesId: Long): List<SeriesSourceRow>

    /** Все подписки аккаунта. */
    fun subscriptions(owner: String): List<SubscriptionRow>

    /** Коммиты владельца после [afterSeq], не больше [limit]. */
    fun commitsAfter(owner: String, afterSeq: Long, limit: Int): List<CommitRow>

    fun countCommits(owner: String, unackedOnly: Boolean): Int

    /**
     * Maximum across all owners; the mirror compares it with the stored last_commit_seq.
     */
    fun maxCommitSeq(): Long

    /** Последний seq коммита владельца. */
    fun lastCommitSeq(owner: String): Long

    /** Последний seq, подтверждённый владельцем. */
    fun lastAckedSeq(owner: String): Long

    /** Все неподтверждённые коммиты. */
    fun unackedCommits(): List<CommitRow>

    /** Коммиты с незавершёнными удалениями. */
    fun commitsPendingDeletes(): List<CommitRow>
}
