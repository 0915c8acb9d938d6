/*
 * Adds the write side to the reader interface: put and delete operations for each table, meta
 * writes, and commit-log insert, update, ack, prune and delete.
 */
package local.mornimane.manhwavault.offline.engine

/**
 * Because it extends EngineReader, a block passed to EngineStore.transaction reads and writes
 * through this same object.
 */
interface EngineTx : EngineReader {
    fun setMeta(key: String, value: String?)

    fun putJob(row: JobRow)

    fun deleteJob(owner: String, seriesId: Long)

    fun putChapter(row: ChapterRow)

    fun deleteChapters(owner: String, seriesId: Long)

    fun putAttempt(row: AttemptRow)

    fun deleteAttempt(attemptId: String)

    fun putPages(rows: Collection<PageRow>)

    fun deletePages(attemptId: String)

    fun putTombstone(row: TombstoneRow)

    fun putSeriesSource(row: SeriesSourceRow)

    fun putSubscription(row: SubscriptionRow)

    fun replaceSubscriptions(owner: String, rows: List<SubscriptionRow>)

    fun insertCommit(row: CommitRow)

    fun updateCommit(row: CommitRow)

    fun ackCommits(owner: String, upToSeq: Long, ackedAtMs: Long): List<Long>

    fun pruneAckedCommits(ackedBeforeMs: Long): Int

    fun deleteCommit(seq: Long)
}
