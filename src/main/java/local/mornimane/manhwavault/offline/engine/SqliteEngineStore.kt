/*
 * Stores the offline engine's jobs, chapters, attempts, pages, tombstones, series sources,
 * subscriptions, commits and meta rows in one SQLite database. open migrates the file and then
 * builds the store, which reads each table's column names once. Most writes turn positional cells
 * into ContentValues with values and upsert them with put; reads run query with a per-table mapper
 * that pulls the columns through Cols in the same order. transaction and read share one lock and
 * one Tx, so the cell order in each put method, the table's column order and each mapper's getter
 * order must stay in step.
 */
package local.mornimane.manhwavault.offline.engine

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import java.io.File
import local.mornimane.manhwavault.offline.contracts.CommitKind
import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.JobClass
import local.mornimane.manhwavault.offline.contracts.JobNetwork
import local.mornimane.manhwavault.offline.contracts.ReleaseRef
import local.mornimane.manhwavault.offline.contracts.WireEnum
import local.mornimane.manhwavault.offline.contracts.wireValueOf

/**
 * The engine's [EngineStore] on one SQLite file, with the DDL of [EngineSchema].
 *
 * Same semantics as [InMemoryEngineStore]: one lock; nested calls join the outermost transaction,
 * and only a throw escaping the outermost call rolls the whole group back. Every table's key is its
 * leading columns, and rows map 1:1 to the columns in declared order.
 */
internal class SqliteEngineStore private constructor(private val db: SQLiteDatabase) : EngineStore {

    /**
     * One monitor serialises every transaction, read and close; being reentrant, it lets a nested
     * call on the same thread get in.
     */
    private val lock = Any()
    /**
     * A single Tx serves every caller; it holds no state and works straight on db.
     */
    private val tx = Tx()

    /** Column names per table, in declared order. */
    private val columns: Map<String, Array<String>> = EngineSchema.TABLES.associateWith { table ->
        db.rawQuery("SELECT * FROM $table LIMIT 0", null).use { it.columnNames }
    }

    /**
     * inTransaction is true only for a transaction on the calling thread. A nested call therefore
     * joins the outer one, and only the outermost call commits or rolls back.
     */
    override fun <T> transaction(block: (EngineTx) -> T): T = synchronized(lock) {
        // Nested calls run the block directly, so a nested throw caught by the outer block rolls
        // nothing back on its own (SQLite's nested transactions would fail the whole group).
        if (db.inTransaction()) return@synchronized block(tx)
        db.beginTransaction()
        try {
            val result = block(tx)
            // Marked successful only after the block returns. A throw skips this, so
            // endTransaction rolls the group back and the exception propagates.
            db.setTransactionSuccessful()
            result
        } finally {
            db.endTransaction()
        }
    }

    /** Under the same lock; a read inside a transaction on the same thread sees its writes. */
    override fun <T> read(block: (EngineReader) -> T): T = synchronized(lock) { block(tx) }

    override fun close() = synchronized(lock) { db.close() }

    /** The values of one row of [table], in declared column order. */
    private fun values(table: String, vararg cells: Any?) = ContentValues().apply {
        // Cells must come in column order, with at least as many cells as columns; extra cells are
        // ignored. Booleans are stored as 1/0 and WireEnum values as their wire string. Any other
        // type throws an error that names the column.
        val names = columns.getValue(table)
        for (i in names.indices) {
            when (val v = cells[i]) {
                null -> putNull(names[i])
                is String -> put(names[i], v)
                is Long -> put(names[i], v)
                is Int -> put(names[i], v)
                is Double -> put(names[i], v)
                is Boolean -> put(names[i], if (v) 1 else 0)
                is WireEnum -> put(names[i], v.wire)
                else -> throw IllegalArgumentException("${names[i]}: ${v::class}")
            }
        }
    }

    /** Updates the row in place (it keeps its position) or inserts it; the key is its first [keys] columns. */
    private fun put(table: String, keys: Int, values: ContentValues) {
        // The key columns' values are bound as strings in an UPDATE. Only when no row changed is
        // the row inserted. Example: putJob on owner "a", series 42 runs WHERE owner=? AND
        // series_id=? with ("a", "42"). An existing row keeps its rowid, so reads ordered by rowid
        // keep first-insert order.
        val names = columns.getValue(table).take(keys)
        val args = Array(keys) { values.getAsString(names[it]) }
        if (db.update(table, values, names.joinToString(" AND ") { "$it=?" }, args) == 0) {
            db.insertOrThrow(table, null, values)
        }
    }

    /**
     * Every argument is bound through toString. use closes the cursor even when map throws.
     */
    private fun <R> query(sql: String, vararg args: Any, map: (Cols) -> R): List<R> =
        db.rawQuery(sql, Array(args.size) { args[it].toString() }).use { c ->
            val out = ArrayList<R>(c.count)
            while (c.moveToNext()) out.add(map(Cols(c)))
            out
        }

    private fun long(sql: String, vararg args: String): Long = DatabaseUtils.longForQuery(db, sql, args)

    /** Reads the columns of the current row one after another. */
    private class Cols(private val c: Cursor) {
        private var i = 0
        fun str(): String = c.getString(i++)
        fun strN(): String? = c.getString(i++)
        fun long(): Long = c.getLong(i++)
        // Checks isNull first, because getLong returns 0 for NULL, and still advances past the
        // column.
        fun longN(): Long? = if (c.isNull(i)) null.also { i++ } else c.getLong(i++)
        fun int(): Int = c.getInt(i++)
        fun bool(): Boolean = c.getInt(i++) != 0
        fun dbl(): Double = c.getDouble(i++)
    }

    /**
     * Enum columns are parsed with wireValueOf. A stored string that no enum matches fails the
     * read with a NullPointerException, except the nullable pause reason, which becomes null.
     */
    private fun jobOf(r: Cols) = JobRow(
        r.str(), r.long(), r.long(), wireValueOf<JobClass>(r.str())!!, r.str(), r.longN(),
        wireValueOf<JobNetwork>(r.str())!!, wireValueOf<JobState>(r.str())!!, wireValueOf<PauseReason>(r.strN()),
        r.str(), r.str(), r.bool(), r.strN(), EngineJson.decodeStringMap(r.strN()), r.strN(), r.dbl(), r.long(),
        r.longN(), r.long(), r.long(), EngineJson.decodeLongs(r.strN()).toSet(),
        r.strN()?.let { EngineJson.decodeLongs(it).toSet() }, r.str(), r.strN(), r.strN(), r.bool(), r.strN(),
    )

    private fun chapterOf(r: Cols) = ChapterRow(
        r.str(), r.long(), r.long(), r.long(), r.int(), r.strN(), r.int(), EngineJson.decodeReleases(r.strN()),
        EngineJson.decodeReleases(r.strN()), EngineJson.decodeLongs(r.strN()).toSet(),
        EngineJson.decodeStrings(r.strN()).toSet(), wireValueOf<ChapterState>(r.str())!!, r.longN(), r.int(),
        r.int(), r.long(), wireValueOf<ErrorClass>(r.strN()), r.strN(), EngineJson.decodeExisting(r.strN()),
        EngineJson.decodeRepair(r.strN()), r.strN(), r.strN()?.let { EngineJson.decodeStrings(it) }, r.long(),
        r.int(), r.int(), EngineJson.decodeLongs(r.strN()).toSet(), r.bool(),
    )

    /**
     * The release is built from two adjacent columns, chapter id then source, the same order
     * putAttempt writes them.
     */
    private fun attemptOf(r: Cols) = AttemptRow(
        r.str(), r.str(), r.long(), r.long(), wireValueOf<AttemptRole>(r.str())!!, ReleaseRef(r.long(), r.str()),
        r.str(), r.int(), EngineJson.decodeStrings(r.strN()), EngineJson.decodeStringMap(r.strN()),
        EngineJson.decodeDims(r.strN()), r.longN(), r.long(), r.str(),
        wireValueOf<AttemptState>(r.str())!!, r.int(), r.long(), r.long(), r.long(), r.longN(), r.long(), r.strN(),
        r.bool(), r.str(),
    )

    private fun pageOf(r: Cols) =
        PageRow(r.str(), r.int(), wireValueOf<PageState>(r.str())!!, r.strN(), r.long(), r.int(), r.int(), r.int())

    private fun commitOf(r: Cols) = CommitRow(
        r.long(), r.str(), r.long(), r.long(), wireValueOf<CommitKind>(r.str())!!, r.str(),
        EngineJson.decodeStrings(r.strN()), r.long(), r.longN(), r.bool(), r.longN(),
    )

    private fun subscriptionOf(r: Cols) = SubscriptionRow(
        r.str(), r.long(), r.long(), r.bool(), r.bool(), r.str(), r.longN(), EngineJson.decodeLongs(r.strN()).toSet(),
        r.str(), r.bool(), r.str(), r.longN(),
    )

    private fun seriesSourceOf(r: Cols) = SeriesSourceRow(r.str(), r.long(), r.str(), r.int(), r.long(), r.int(), r.int())

    /**
     * insertCommit and updateCommit both use this, so the two writes agree on column order.
     */
    private fun commitValues(row: CommitRow) = values(
        "commits", row.seq, row.owner, row.seriesId, row.generation, row.kind, row.payloadJson,
        EngineJson.encodeStrings(row.superseded), row.createdAt, row.ackedAt, row.deletesDone, row.chapterId,
    )

    private inner class Tx : EngineTx {
        // --- reads ---

        override fun meta(key: String): String? = query("SELECT value FROM meta WHERE key=?", key) { it.strN() }.firstOrNull()

        // Because put updates in place, rowid order is the order in which rows were first
        // inserted.
        override fun jobs(): List<JobRow> = query("SELECT * FROM jobs ORDER BY rowid", map = ::jobOf)

        override fun job(owner: String, seriesId: Long): JobRow? =
            query("SELECT * FROM jobs WHERE owner=? AND series_id=?", owner, seriesId, map = ::jobOf).firstOrNull()

        override fun chapters(owner: String, seriesId: Long): List<ChapterRow> =
            query("SELECT * FROM chapters WHERE owner=? AND series_id=? ORDER BY rowid", owner, seriesId, map = ::chapterOf)

        override fun allChapters(): List<ChapterRow> = query("SELECT * FROM chapters ORDER BY rowid", map = ::chapterOf)

        override fun attempts(): List<AttemptRow> = query("SELECT * FROM attempts ORDER BY rowid", map = ::attemptOf)

        override fun attempt(attemptId: String): AttemptRow? =
            query("SELECT * FROM attempts WHERE attempt_id=?", attemptId, map = ::attemptOf).firstOrNull()

        // Pages come back in page index order, whatever order they were written in.
        override fun pages(attemptId: String): List<PageRow> =
            query("SELECT * FROM pages WHERE attempt_id=? ORDER BY idx", attemptId, map = ::pageOf)

        override fun tombstone(owner: String, seriesId: Long): Long? =
            query("SELECT generation FROM tombstones WHERE owner=? AND series_id=?", owner, seriesId) { it.long() }
                .firstOrNull()

        override fun seriesSources(owner: String, seriesId: Long): List<SeriesSourceRow> = query(
            "SELECT * FROM series_sources WHERE owner=? AND series_id=? ORDER BY rowid", owner, seriesId,
            map = ::seriesSourceOf,
        )

        override fun subscriptions(owner: String): List<SubscriptionRow> =
            query("SELECT * FROM subscriptions WHERE owner=? ORDER BY rowid", owner, map = ::subscriptionOf)

        override fun commitsAfter(owner: String, afterSeq: Long, limit: Int): List<CommitRow> = query(
            "SELECT * FROM commits WHERE owner=? AND seq>? ORDER BY seq LIMIT ?", owner, afterSeq, limit, map = ::commitOf,
        )

        override fun countCommits(owner: String, unackedOnly: Boolean): Int = DatabaseUtils.queryNumEntries(
            db, "commits", if (unackedOnly) "owner=? AND acked_at IS NULL" else "owner=?", arrayOf(owner),
        ).toInt()

        // Covers every owner and gives 0 on an empty table; insertCommit checks new seqs against
        // it.
        override fun maxCommitSeq(): Long = long("SELECT COALESCE(MAX(seq), 0) FROM commits")

        override fun lastCommitSeq(owner: String): Long =
            long("SELECT COALESCE(MAX(seq), 0) FROM commits WHERE owner=?", owner)

        // The highest acknowledged seq, or 0 if none is acknowledged. Lower seqs may still be
        // unacknowledged.
        override fun lastAckedSeq(owner: String): Long =
            long("SELECT COALESCE(MAX(seq), 0) FROM commits WHERE owner=? AND acked_at IS NOT NULL", owner)

        override fun unackedCommits(): List<CommitRow> =
            query("SELECT * FROM commits WHERE acked_at IS NULL ORDER BY seq", map = ::commitOf)

        override fun commitsPendingDeletes(): List<CommitRow> =
            query("SELECT * FROM commits WHERE acked_at IS NOT NULL AND deletes_done=0 ORDER BY seq", map = ::commitOf)

        // --- writes ---

        override fun setMeta(key: String, value: String?) {
            // Null deletes the key; any other value is upserted keyed on the key column alone.
            if (value == null) db.delete("meta", "key=?", arrayOf(key)) else put("meta", 1, values("meta", key, value))
        }

        // Keyed on the first two columns, owner and series id. The cells follow the table's column
        // order.
        override fun putJob(row: JobRow) = put(
            "jobs", 2, values(
                "jobs", row.owner, row.seriesId, row.generation, row.jobClass, row.scope, row.startChapterId,
                row.network, row.state, row.pausedReason, row.seriesTitle, row.ownerRoot, row.legacyRoot, row.coverUrl,
                EngineJson.encodeStringMap(row.coverHeaders), row.primarySource, row.deficit, row.lastServedAt,
                row.manifestCheckedAt, row.createdAt, row.updatedAt, EngineJson.encodeLongs(row.knownDone),
                row.onlyChapterIds?.let { EngineJson.encodeLongs(it) }, row.requestedAt, row.coverState, row.message,
                row.manifestDue, row.lastSeriesState,
            ),
        )

        override fun deleteJob(owner: String, seriesId: Long) {
            db.delete("jobs", "owner=? AND series_id=?", arrayOf(owner, seriesId.toString()))
        }

        // Keyed on owner, series id and chapter id.
        override fun putChapter(row: ChapterRow) = put(
            "chapters", 3, values(
                "chapters", row.owner, row.seriesId, row.chapterId, row.generation, row.ord, row.chapterKey,
                row.estPages, EngineJson.encodeReleases(row.knownReleases), EngineJson.encodeReleases(row.alternatives),
                EngineJson.encodeLongs(row.excludedReleases), EngineJson.encodeStrings(row.excludedSources), row.state,
                row.nextAttemptAt, row.parks, row.resolves6h, row.resolvesWindowStart, row.lastErrorClass,
                row.lastError, EngineJson.encodeExisting(row.existing), EngineJson.encodeRepair(row.repair),
                row.winnerAttemptId, row.committedUris?.let { EngineJson.encodeStrings(it) }, row.updatedAt,
                row.resolveTries, row.failures, EngineJson.encodeLongs(row.triedReleases), row.doneBeforeEngine,
            ),
        )

        override fun deleteChapters(owner: String, seriesId: Long) {
            db.delete("chapters", "owner=? AND series_id=?", arrayOf(owner, seriesId.toString()))
        }

        override fun putAttempt(row: AttemptRow) = put(
            "attempts", 1, values(
                "attempts", row.attemptId, row.owner, row.seriesId, row.chapterId, row.role, row.release.chapterId,
                row.release.source, row.family, row.pageCount, EngineJson.encodeStrings(row.urls),
                EngineJson.encodeStringMap(row.headers), EngineJson.encodeDims(row.dims), row.expiresAt,
                row.resolvedAt, row.stagingPath, row.state, row.pagesDone, row.bytesDone, row.startedAt,
                row.lastProgressAt, row.pausedUntil, row.generation, row.peerAttemptId, row.tokenRetry, row.selectedBy,
            ),
        )

        override fun deleteAttempt(attemptId: String) {
            db.delete("attempts", "attempt_id=?", arrayOf(attemptId))
            deletePages(attemptId) // No FOREIGN KEY in the schema: cascade by hand.
        }

        // Each page is upserted on its own, keyed on attempt id and index. Only the enclosing
        // transaction makes the batch atomic.
        override fun putPages(rows: Collection<PageRow>) {
            for (p in rows) {
                put("pages", 2, values("pages", p.attemptId, p.idx, p.state, p.fileName, p.bytes, p.width, p.height, p.tries))
            }
        }

        override fun deletePages(attemptId: String) {
            db.delete("pages", "attempt_id=?", arrayOf(attemptId))
        }

        override fun putTombstone(row: TombstoneRow) =
            put("tombstones", 2, values("tombstones", row.owner, row.seriesId, row.generation))

        override fun putSeriesSource(row: SeriesSourceRow) = put(
            "series_sources", 3, values(
                "series_sources", row.owner, row.seriesId, row.source, row.serverRank, row.lastSeenAt, row.commits,
                row.failures,
            ),
        )

        override fun putSubscription(row: SubscriptionRow) = put(
            "subscriptions", 2, values(
                "subscriptions", row.owner, row.seriesId, row.generation, row.favorite, row.autoUpdate, row.scope,
                row.startChapterId, EngineJson.encodeLongs(row.knownDone), row.ownerRoot, row.legacyRoot,
                row.seriesTitle, row.lastCheckedAt,
            ),
        )

        // Deletes every row of this owner and inserts the list, so the new rows get fresh rowids
        // and later reads return them in list order. Other owners' rows are untouched.
        override fun replaceSubscriptions(owner: String, rows: List<SubscriptionRow>) {
            db.delete("subscriptions", "owner=?", arrayOf(owner))
            for (row in rows) putSubscription(row)
        }

        // With stored seqs up to 7, across all owners, seq 7 throws IllegalArgumentException
        // before the insert and seq 8 is written.
        override fun insertCommit(row: CommitRow) {
            // The given seq is stored as is; it must be above every stored seq.
            require(row.seq > maxCommitSeq()) { "Commit seq must increase." }
            db.insertOrThrow("commits", null, commitValues(row))
        }

        override fun updateCommit(row: CommitRow) {
            // An unknown seq updates nothing.
            db.update("commits", commitValues(row), "seq=?", arrayOf(row.seq.toString()))
        }

        // The seqs are selected with the same filter before the update, all under the lock. So the
        // result is exactly the newly acknowledged seqs in ascending order. Example: unacked seqs
        // 3, 5 and 9 with upToSeq 6 return [3, 5]. Commits already acknowledged keep their earlier
        // time.
        override fun ackCommits(owner: String, upToSeq: Long, ackedAtMs: Long): List<Long> {
            val where = "owner=? AND seq<=? AND acked_at IS NULL"
            val seqs = query("SELECT seq FROM commits WHERE $where ORDER BY seq", owner, upToSeq) { it.long() }
            db.update("commits", ContentValues().apply { put("acked_at", ackedAtMs) }, where, arrayOf(owner, upToSeq.toString()))
            return seqs
        }

        // Deletes only commits acknowledged strictly before the cutoff whose deletes are done, and
        // returns how many rows went.
        override fun pruneAckedCommits(ackedBeforeMs: Long): Int =
            db.delete("commits", "acked_at IS NOT NULL AND acked_at<? AND deletes_done=1", arrayOf(ackedBeforeMs.toString()))

        override fun deleteCommit(seq: Long) {
            db.delete("commits", "seq=?", arrayOf(seq.toString()))
        }
    }

    companion object {
        /**
         * Opens [file] (creating its folder) and brings it to [EngineSchema.VERSION] through
         * PRAGMA user_version: migration i runs for every i from the stored version up.
         */
        fun open(file: File): EngineStore {
            file.parentFile?.mkdirs()
            val db = SQLiteDatabase.openOrCreateDatabase(file, null)
            db.beginTransaction()
            try {
                // Migrations and the version update run in one transaction, so a failing statement
                // leaves both the schema and user_version as they were. Example: stored version 1
                // with VERSION 3 runs migrations[1] and then migrations[2]. A new file starts at
                // version 0 and runs every migration.
                for (i in db.version until EngineSchema.VERSION) EngineSchema.migrations[i].forEach(db::execSQL)
                db.version = EngineSchema.VERSION
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            return SqliteEngineStore(db)
        }
    }
}
