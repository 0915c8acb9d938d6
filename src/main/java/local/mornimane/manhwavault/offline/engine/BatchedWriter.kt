package local.mornimane.manhwavault.offline.engine

/**
 * One write funnel: queued page upserts and attempt progress flush inside the
 * next [write] transaction, in one row batch.
 */
class BatchedWriter(
    val store: EngineStore,
    val state: EngineState,
    private val maxRows: Int,
    private val checkpoints: EngineCheckpoints = EngineCheckpoints.NONE,
) {
    /**
     * Keyed by attempt and page index, so re-queuing a page replaces the older row instead of
     * adding one.
     */
    private val pendingPages = LinkedHashMap<Pair<String, Int>, PageRow>()
    private val pendingAttempts = LinkedHashMap<String, AttemptRow>()

    /** Called when the first row enters an empty buffer. */
    var onBatchStarted: (() -> Unit)? = null

    /**
     * Counts queued attempt rows too, although only the page count triggers a flush.
     */
    val pendingPageRows: Int get() = pendingPages.size + pendingAttempts.size

    /**
     * Collects mutations for one transaction. Two audiences: [ops] replay into
     * [EngineTx] so SQLite reaches the same state in one transaction; [mirror]
     * replays into [EngineState] only AFTER that transaction commits, so a
     * failed write cannot leave the memory projection ahead of durable state.
     */
    class Writes internal constructor(private val repo: BatchedWriter) {
        internal val ops = ArrayList<(EngineTx) -> Unit>()
        internal val mirror = ArrayList<(EngineState) -> Unit>()
        internal val after = ArrayList<() -> Unit>()

        fun meta(key: String, value: String?) {
            ops += { tx -> tx.setMeta(key, value) }
            mirror += { state ->
                if (value == null) state.meta.remove(key) else state.meta[key] = value
            }
        }

        fun job(row: JobRow) {
            ops += { tx -> tx.putJob(row) }
            mirror += { state -> state.putJob(row) }
        }

        fun deleteJob(key: SeriesKey) {
            ops += { tx -> tx.deleteJob(key.owner, key.seriesId) }
            mirror += { state -> state.removeJob(key) }
        }

        fun chapter(row: ChapterRow) {
            ops += { tx -> tx.putChapter(row) }
            mirror += { state -> state.putChapter(row) }
        }

        fun deleteChapters(key: SeriesKey) {
            ops += { tx -> tx.deleteChapters(key.owner, key.seriesId) }
            mirror += { state -> state.removeChapters(key) }
        }

        fun attempt(row: AttemptRow) {
            // An explicit row replaces any queued progress for this attempt, so the stale copy is
            // not written too.
            repo.pendingAttempts.remove(row.attemptId)
            ops += { tx -> tx.putAttempt(row) }
            mirror += { state -> state.putAttempt(row) }
            // A finished attempt takes no further queued page or progress rows.
            if (!row.state.live) repo.dropQueuedPages(row.attemptId)
        }

        fun deleteAttempt(attemptId: String) {
            repo.pendingAttempts.remove(attemptId)
            ops += { tx -> tx.deleteAttempt(attemptId) }
            mirror += { state -> state.removeAttempt(attemptId) }
            repo.dropQueuedPages(attemptId)
        }

        fun pages(rows: Collection<PageRow>) {
            val all = rows.toList()
            // Drops queued copies of these pages so the batch does not write them twice.
            for (row in all) repo.pendingPages.remove(row.attemptId to row.idx)
            ops += { tx -> tx.putPages(all) }
            mirror += { state -> for (row in all) state.putPage(row) }
        }

        fun deletePages(attemptId: String) {
            ops += { tx -> tx.deletePages(attemptId) }
            mirror += { state -> state.removePages(attemptId) }
            repo.dropQueuedPages(attemptId)
        }

        /**
         * Inserts a commit row. Sequences allocate in point-of-call order,
         * continuing from mirrored state plus commits queued in earlier steps
         * of this transaction. It also advances the "last_commit_seq" watermark.
         */
        fun commit(build: (seq: Long) -> CommitRow): CommitRow {
            // Example: lastCommitSeq 10 with two inserts already queued gives 13.
            val seq =
                repo.state.lastCommitSeq + 1 + ops.count { it is CommitInsert }
            val row = build(seq)
            ops += CommitInsert(row)
            // Only raises the watermark, never lowers it.
            mirror += { state ->
                if (row.seq > state.lastCommitSeq) state.lastCommitSeq = row.seq
                state.meta["last_commit_seq"] = state.lastCommitSeq.toString()
            }
            // keep durable meta exactly in lockstep with the watermark
            ops += { tx -> tx.setMeta("last_commit_seq", row.seq.toString()) }
            return row
        }

        fun updateCommit(row: CommitRow) {
            ops += { tx -> tx.updateCommit(row) }
        }

        fun deleteCommit(seq: Long) {
            ops += { tx -> tx.deleteCommit(seq) }
        }

        fun tombstone(row: TombstoneRow) {
            ops += { tx -> tx.putTombstone(row) }
            mirror += { state ->
                state.tombstones[SeriesKey(row.owner, row.seriesId)] = row.generation
            }
        }

        fun seriesSource(row: SeriesSourceRow) {
            ops += { tx -> tx.putSeriesSource(row) }
            mirror += { state ->
                val key = SeriesKey(row.owner, row.seriesId)
                val current = state.seriesSources[key].orEmpty()
                    .filterNot { it.source == row.source }
                state.seriesSources[key] = (current + row)
                    .sortedWith(compareBy({ it.serverRank }, { it.source }))
            }
        }

        fun subscriptions(owner: String, rows: List<SubscriptionRow>) {
            ops += { tx -> tx.replaceSubscriptions(owner, rows) }
            mirror += { state ->
                state.subscriptions.keys.removeAll { it.owner == owner }
                if (state.activeOwner == owner) {
                    for (row in rows) {
                        state.subscriptions[SeriesKey(row.owner, row.seriesId)] = row
                    }
                }
            }
        }

        fun subscription(row: SubscriptionRow) {
            ops += { tx -> tx.putSubscription(row) }
            mirror += { state ->
                if (state.activeOwner == row.owner) {
                    state.subscriptions[SeriesKey(row.owner, row.seriesId)] = row
                }
            }
        }

        /** Raw store op for operations without a mirror effect. */
        fun raw(op: (EngineTx) -> Unit) {
            ops += op
        }

        /** Runs after the write is durable and the mirror is caught up. */
        fun afterCommit(action: () -> Unit) {
            after += action
        }
    }

    /**
     * A named class rather than a lambda, so commit() can count queued inserts with an `is` check.
     */
    private class CommitInsert(val row: CommitRow) : (EngineTx) -> Unit {
        override fun invoke(tx: EngineTx) {
            tx.insertCommit(row)
        }
    }

    /**
     * Runs [block] against one fresh [Writes] and executes its combined ops
     * atomically together with the pending batch. On success the mirror updates
     * and [Writes.afterCommit] actions run; on failure the mirror is not applied.
     */
    fun <T> write(block: (Writes) -> T): T {
        val writes = Writes(this)
        val queuedPages = LinkedHashMap(pendingPages)
        val queuedAttempts = LinkedHashMap(pendingAttempts)
        val result = block(writes)
        // Snapshots the buffers after block runs, so removals made inside block are reflected.
        val pages = pendingPages.values.toList()
        val attempts = pendingAttempts.values.toList()
        checkpoints.at("store.before-tx")
        try {
            store.transaction { tx ->
                for (attempt in attempts) tx.putAttempt(attempt)
                if (pages.isNotEmpty()) tx.putPages(pages)
                for (op in writes.ops) op(tx)
            }
        } catch (e: Throwable) {
            // The rows that block took off the queue are queued again, as memory already holds them.
            queuedPages.forEach { (key, row) -> pendingPages.putIfAbsent(key, row) }
            queuedAttempts.forEach { (id, row) -> pendingAttempts.putIfAbsent(id, row) }
            throw e
        }
        // Cleared only after the transaction returns; if it throws, the rows stay queued and the
        // mirror is not applied.
        pendingPages.clear()
        pendingAttempts.clear()
        for (apply in writes.mirror) apply(state)
        checkpoints.at("store.after-tx")
        // Runs after the mirror is caught up; an exception here surfaces after the write is
        // already durable.
        for (action in writes.after) action()
        return result
    }

    /** [write] with the [Writes] as the block's receiver. */
    fun <T> writeWith(block: Writes.() -> T): T = write(block)

    fun queuePage(row: PageRow) {
        // Pages for unknown attempts are ignored; memory is updated now, before the row is
        // durable.
        if (row.attemptId !in state.attempts) return
        state.putPage(row)
        val wasEmpty = pendingPages.isEmpty() && pendingAttempts.isEmpty()
        pendingPages[row.attemptId to row.idx] = row
        // A flush at maxRows skips onBatchStarted, because the buffer ends up empty again.
        if (pendingPages.size >= maxRows) flush()
        else if (wasEmpty) onBatchStarted?.invoke()
    }

    fun queueAttempt(row: AttemptRow) {
        // Only live, known attempts are buffered; others must go through Writes.attempt.
        if (row.attemptId !in state.attempts || !row.state.live) return
        state.putAttempt(row)
        val wasEmpty = pendingPages.isEmpty() && pendingAttempts.isEmpty()
        pendingAttempts[row.attemptId] = row
        if (wasEmpty) onBatchStarted?.invoke()
    }

    fun flush() {
        if (pendingPages.isEmpty() && pendingAttempts.isEmpty()) return
        write {}
    }

    private fun dropQueuedPages(attemptId: String) {
        pendingPages.keys.removeAll { it.first == attemptId }
        pendingAttempts.remove(attemptId)
    }
}
