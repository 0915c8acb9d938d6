/*
 * Keeps every engine table in in-memory maps guarded by one lock, and serves reads and writes
 * through a single inner Tx object. Each write first calls record, which journals a closure that
 * restores the key's previous value or removes a new key, and only then changes the map. When the
 * outermost transaction block throws, the journal is replayed newest-first, so writes made by
 * nested calls are undone together with the rest. On success the journal is dropped and
 * transactionCount rises. Reads take the same lock but don't need a transaction.
 */
package local.mornimane.manhwavault.offline.engine

import java.util.TreeMap

/**
 * Reference in-memory [EngineStore].
 *
 * Transactions: write ops journal an undo closure; a throwing block rolls the whole nesting
 * group back to its outermost entry. Single lock.
 */
internal class InMemoryEngineStore : EngineStore {

    private val lock = Any()
    private val meta = HashMap<String, String>()
    private val jobs = LinkedHashMap<SeriesKey, JobRow>()
    private val chapters = LinkedHashMap<ChapterKey, ChapterRow>()
    private val attempts = LinkedHashMap<String, AttemptRow>()
    /**
     * Pages are grouped by attempt id and then kept in a TreeMap by page index, so
     * pages(attemptId) returns them in ascending idx order.
     */
    private val pages = HashMap<String, TreeMap<Int, PageRow>>()
    /**
     * insertCommit only accepts rising seq keys, so lastKey is the newest commit, and tailMap or
     * headMap give seq ranges in ascending order.
     */
    private val commits = TreeMap<Long, CommitRow>()
    /**
     * Only the generation from each TombstoneRow is kept, not the row itself.
     */
    private val tombstones = HashMap<SeriesKey, Long>()
    private val subscriptions = LinkedHashMap<SeriesKey, SubscriptionRow>()
    private val seriesSources = LinkedHashMap<Pair<SeriesKey, String>, SeriesSourceRow>()

    /** Number of committed outermost transactions; nested calls don't count. */
    @Volatile
    var transactionCount: Int = 0
        private set

    /**
     * Optional hook invoked before every write inside a transaction.
     */
    @Volatile
    public var writeHook: (() -> Unit)? = null

    /**
     * depth is 1 inside a transaction and 0 outside it; nested calls leave it at 1. depth and undo
     * are only touched while holding the lock.
     */
    private var depth = 0
    private val undo = ArrayList<() -> Unit>()
    private val tx = Tx()

    /**
     * synchronized is reentrant, so a nested call on the same thread gets past the lock. Its block
     * then runs with no journal reset of its own. If a nested block throws and the outer block
     * catches the exception, the nested writes stay applied.
     */
    override fun <T> transaction(block: EngineTx.() -> T): T = synchronized(lock) {
        // Nested calls join the outermost transaction.
        if (depth > 0) return@synchronized block(tx)
        depth = 1
        undo.clear()
        try {
            val result = block(tx)
            // The count only rises after the block returns normally.
            transactionCount++
            result
        } catch (t: Throwable) {
            // Reverse order matters when a key is written twice. For example, if a=1 is set to 2
            // and then to 3, the journal holds [restore 1, restore 2]; replaying it backwards sets
            // 2 and then 1.
            for (i in undo.indices.reversed()) undo[i]()
            throw t
        } finally {
            // Runs on both success and failure, so the next outermost call starts with an empty
            // journal at depth 0.
            undo.clear()
            depth = 0
        }
    }

    /**
     * Writes called from a read block fail the depth check unless that read runs inside a
     * transaction.
     */
    override fun <T> read(block: EngineReader.() -> T): T = synchronized(lock) { block(tx) }

    override fun close() {}

    /**
     * Must be called before the map is changed, because it captures the value that is current at
     * that moment.
     */
    private fun <K : Any, V : Any> record(map: MutableMap<K, V>, key: K) {
        check(depth > 0) { "InMemoryEngineStore writes need a transaction" }
        // The hook runs after the depth check and before anything is journaled. If it throws, the
        // write never happens and the outer transaction rolls back.
        writeHook?.invoke()
        if (map.containsKey(key)) {
            val old = map[key]!!
            undo.add {
                map[key] = old
            }
        } else {
            undo.add {
                map.remove(key)
            }
        }
    }

    private inner class Tx : EngineTx {
        // --- reads ---

        override fun meta(key: String): String? = meta[key]

        override fun jobs(): List<JobRow> = jobs.values.toList()

        override fun job(owner: String, seriesId: Long): JobRow? = jobs[
            SeriesKey(owner, seriesId),
        ]

        override fun chapters(owner: String, seriesId: Long): List<ChapterRow> =
            this@InMemoryEngineStore.chapters.values
                .filter { it.owner == owner && it.seriesId == seriesId }

        override fun allChapters(): List<ChapterRow> = this@InMemoryEngineStore.chapters.values.toList()

        override fun attempt(attemptId: String): AttemptRow? = this@InMemoryEngineStore.attempts[
            attemptId,
        ]

        override fun attempts(): List<AttemptRow> = this@InMemoryEngineStore.attempts.values.toList()

        override fun pages(attemptId: String): List<PageRow> =
            this@InMemoryEngineStore.pages[attemptId]?.values?.toList() ?: emptyList()

        /**
         * tailMap leaves out afterSeq itself, and the owner filter runs before limit. For example,
         * with owner A on seqs 2, 4 and 5, afterSeq=2 and limit=1, the result is [4].
         */
        override fun commitsAfter(owner: String, afterSeq: Long, limit: Int): List<CommitRow> =
            this@InMemoryEngineStore.commits.tailMap(afterSeq, false).values
                .asSequence()
                .filter { it.owner == owner }
                .take(limit)
                .toList()

        override fun unackedCommits(): List<CommitRow> =
            this@InMemoryEngineStore.commits.values.filter { it.ackedAt == null }

        override fun commitsPendingDeletes(): List<CommitRow> = this@InMemoryEngineStore.commits.values
            .filter { it.ackedAt != null && !it.deletesDone }

        /**
         * Values are in ascending seq order, so lastOrNull gives the owner's highest seq; it
         * returns 0 when the owner has no commits.
         */
        override fun lastCommitSeq(owner: String): Long =
            this@InMemoryEngineStore.commits.values.lastOrNull { it.owner == owner }?.seq ?: 0L

        override fun lastAckedSeq(owner: String): Long = this@InMemoryEngineStore.commits.values
            .lastOrNull { it.owner == owner && it.ackedAt != null }?.seq ?: 0L

        override fun maxCommitSeq(): Long =
            if (this@InMemoryEngineStore.commits.isEmpty()) 0L else this@InMemoryEngineStore.commits.lastKey()

        override fun countCommits(owner: String, unackedOnly: Boolean): Int =
            this@InMemoryEngineStore.commits.values.count {
                it.owner == owner && (!unackedOnly || it.ackedAt == null)
            }

        override fun tombstone(owner: String, seriesId: Long): Long? =
            this@InMemoryEngineStore.tombstones[SeriesKey(owner, seriesId)]

        override fun subscriptions(owner: String): List<SubscriptionRow> =
            this@InMemoryEngineStore.subscriptions.values.filter { it.owner == owner }

        override fun seriesSources(owner: String, seriesId: Long): List<SeriesSourceRow> =
            this@InMemoryEngineStore.seriesSources.values
                .filter { it.owner == owner && it.seriesId == seriesId }

        // --- writes ---

        override fun setMeta(key: String, value: String?) {
            record(meta, key)
            if (value == null) meta.remove(key) else meta[key] = value
        }

        override fun putJob(row: JobRow) {
            record(jobs, row.key)
            jobs[row.key] = row
        }

        override fun deleteJob(owner: String, seriesId: Long) {
            val key = SeriesKey(owner, seriesId)
            record(jobs, key)
            jobs.remove(key)
        }

        override fun putChapter(row: ChapterRow) {
            record(chapters, row.key)
            chapters[row.key] = row
        }

        override fun deleteChapters(owner: String, seriesId: Long) {
            // Keys are copied into a list first, so entries can be removed without changing the
            // map while iterating over it.
            val keys = chapters.keys.filter { it.owner == owner && it.seriesId == seriesId }
            for (key in keys) {
                record(chapters, key)
                chapters.remove(key)
            }
        }

        override fun putAttempt(row: AttemptRow) {
            record(attempts, row.attemptId)
            attempts[row.attemptId] = row
        }

        override fun deleteAttempt(attemptId: String) {
            record(attempts, attemptId)
            attempts.remove(attemptId)
            // Each page removal is journaled as well, so a rollback brings back both the attempt
            // and its pages.
            deletePages(attemptId) // CASCADE semantics
        }

        override fun putPages(rows: Collection<PageRow>) {
            for (row in rows) {
                // Creating the per-attempt TreeMap is not journaled. After a rollback an empty map
                // can remain, and pages() still returns an empty list for it.
                val perAttempt = pages.getOrPut(row.attemptId) { TreeMap() }
                record(perAttempt, row.idx)
                perAttempt[row.idx] = row
            }
        }

        override fun deletePages(attemptId: String) {
            val perAttempt = pages[attemptId] ?: return
            for (idx in perAttempt.keys.toList()) {
                record(perAttempt, idx)
                perAttempt.remove(idx)
            }
        }

        override fun insertCommit(row: CommitRow) {
            // require throws IllegalArgumentException before anything is journaled. For example,
            // when the last key is 7, seq 7 is rejected.
            require(commits.isEmpty() || row.seq > commits.lastKey()) { "Commit seq must increase." }
            record(commits, row.seq)
            commits[row.seq] = row
        }

        override fun updateCommit(row: CommitRow) {
            // An unknown seq is ignored without a journal entry.
            if (!commits.containsKey(row.seq)) return
            record(commits, row.seq)
            commits[row.seq] = row
        }

        override fun deleteCommit(seq: Long) {
            record(commits, seq)
            commits.remove(seq)
        }

        override fun ackCommits(owner: String, upToSeq: Long, ackedAtMs: Long): List<Long> {
            // headMap includes upToSeq. The filtered list is built before any update, so rows can
            // be rewritten while looping over it.
            val pending = commits.headMap(upToSeq, true).values
                .filter { it.owner == owner && it.ackedAt == null }
            // Only rows that were still unacked are returned, so a repeated call with the same
            // upToSeq returns an empty list.
            for (row in pending) updateCommit(row.copy(ackedAt = ackedAtMs))
            return pending.map { it.seq }
        }

        override fun pruneAckedCommits(ackedBeforeMs: Long): Int {
            val victims = commits.values.filter {
                // The comparison is strict. A row acked at 100 survives ackedBeforeMs=100, and
                // rows whose deletes aren't done are always kept.
                it.ackedAt != null && it.ackedAt!! < ackedBeforeMs && it.deletesDone
            }
            for (row in victims) deleteCommit(row.seq)
            return victims.size
        }

        override fun putTombstone(row: TombstoneRow) {
            val key = SeriesKey(row.owner, row.seriesId)
            record(tombstones, key)
            tombstones[key] = row.generation
        }

        override fun replaceSubscriptions(owner: String, rows: List<SubscriptionRow>) {
            // Every existing row for the owner is removed before the new rows are added. A later
            // row with the same seriesId overwrites an earlier one.
            val keys = subscriptions.keys.filter { it.owner == owner }
            for (key in keys) {
                record(subscriptions, key)
                subscriptions.remove(key)
            }
            for (row in rows) putSubscription(row)
        }

        override fun putSubscription(row: SubscriptionRow) {
            val key = SeriesKey(row.owner, row.seriesId)
            record(subscriptions, key)
            subscriptions[key] = row
        }

        override fun putSeriesSource(row: SeriesSourceRow) {
            // The key pairs the series with the source, so a series holds at most one row per
            // source.
            val key = SeriesKey(row.owner, row.seriesId) to row.source
            record(seriesSources, key)
            seriesSources[key] = row
        }
    }
}
