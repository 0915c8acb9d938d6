/*
 * Holds the DDL for the engine's offline database as an ordered list of migrations, where each
 * migration is a list of SQL statements run in sequence. The single migration here creates nine
 * tables and two indexes. Jobs, tombstones and subscriptions are keyed by owner and series id.
 * Chapters add chapter id to that key, and series sources add source. Attempts use a text
 * attempt_id key with a secondary index on owner, series and chapter. Pages are keyed by attempt
 * id and page index. Commits get their seq from AUTOINCREMENT and are indexed by owner, then seq.
 * TABLES names the same nine tables.
 */
package local.mornimane.manhwavault.offline.engine

/**
 * Schema of the engine's offline DB. The SQL here is DDL only.
 */
object EngineSchema {
    /** Number of migrations. DB version = index of the last one + 1. */
    const val VERSION = 1

    /** All tables of the schema. */
    val TABLES: List<String> = listOf(
        "meta", "jobs", "chapters", "attempts", "pages",
        "commits", "tombstones", "subscriptions", "series_sources",
    )

    /** Migrations in order; v1 = list [0]. */
    val migrations: List<List<String>> = listOf(
        listOf(
            "CREATE TABLE meta(key TEXT PRIMARY KEY, value TEXT)",
            """
            CREATE TABLE jobs(
                    owner TEXT NOT NULL, series_id INTEGER NOT NULL, generation INTEGER NOT NULL, job_class TEXT NOT NULL,
                    scope TEXT NOT NULL, start_chapter_id INTEGER, network TEXT NOT NULL, state TEXT NOT NULL, paused_reason TEXT,
                    series_title TEXT NOT NULL, owner_root TEXT NOT NULL, legacy_root INTEGER NOT NULL, cover_url TEXT,
                    cover_headers TEXT, primary_source TEXT, deficit REAL NOT NULL DEFAULT 0, last_served_at INTEGER NOT NULL DEFAULT 0,
                    manifest_checked_at INTEGER, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL,
                    known_done_json TEXT, only_chapter_ids_json TEXT, requested_at TEXT, cover_state TEXT, message TEXT,
                    manifest_due INTEGER NOT NULL DEFAULT 1, last_series_state TEXT,
                    PRIMARY KEY(owner, series_id))
            """.trimIndent(),
            """
            CREATE TABLE chapters(
                    owner TEXT NOT NULL, series_id INTEGER NOT NULL, chapter_id INTEGER NOT NULL, generation INTEGER NOT NULL,
                    ord INTEGER NOT NULL, chapter_key TEXT, est_pages INTEGER NOT NULL, known_releases_json TEXT,
                    alternatives_json TEXT, excluded_releases_json TEXT, excluded_sources_json TEXT, state TEXT NOT NULL,
                    next_attempt_at INTEGER, parks INTEGER NOT NULL DEFAULT 0, resolves_6h INTEGER NOT NULL DEFAULT 0,
                    resolves_window_start INTEGER NOT NULL DEFAULT 0, last_error_class TEXT, last_error TEXT, existing_json TEXT,
                    repair_json TEXT, winner_attempt_id TEXT, committed_uris_json TEXT, updated_at INTEGER NOT NULL,
                    resolve_tries INTEGER NOT NULL DEFAULT 0, failures INTEGER NOT NULL DEFAULT 0, tried_releases_json TEXT,
                    done_before_engine INTEGER NOT NULL DEFAULT 0,
                    PRIMARY KEY(owner, series_id, chapter_id))
            """.trimIndent(),
            """
            CREATE TABLE attempts(
                    attempt_id TEXT PRIMARY KEY, owner TEXT NOT NULL, series_id INTEGER NOT NULL, chapter_id INTEGER NOT NULL,
                    role TEXT NOT NULL, release_chapter_id INTEGER NOT NULL, release_source TEXT NOT NULL, family TEXT NOT NULL,
                    page_count INTEGER NOT NULL, urls_json TEXT, headers_json TEXT, dims_json TEXT, expires_at INTEGER,
                    resolved_at INTEGER NOT NULL, staging_path TEXT NOT NULL, state TEXT NOT NULL, pages_done INTEGER NOT NULL DEFAULT 0,
                    bytes_done INTEGER NOT NULL DEFAULT 0, started_at INTEGER NOT NULL, last_progress_at INTEGER NOT NULL,
                    paused_until INTEGER, generation INTEGER NOT NULL DEFAULT 0, peer_attempt_id TEXT,
                    token_retry INTEGER NOT NULL DEFAULT 0, selected_by TEXT)
            """.trimIndent(),
            "CREATE INDEX attempts_by_chapter ON attempts(owner, series_id, chapter_id)",
            """
            CREATE TABLE pages(
                    attempt_id TEXT NOT NULL, idx INTEGER NOT NULL, state TEXT NOT NULL, file_name TEXT,
                    bytes INTEGER NOT NULL DEFAULT 0, width INTEGER NOT NULL DEFAULT 0, height INTEGER NOT NULL DEFAULT 0,
                    tries INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(attempt_id, idx))
            """.trimIndent(),
            """
            CREATE TABLE commits(
                    seq INTEGER PRIMARY KEY AUTOINCREMENT, owner TEXT NOT NULL, series_id INTEGER NOT NULL,
                    generation INTEGER NOT NULL, kind TEXT NOT NULL, payload_json TEXT NOT NULL, superseded_json TEXT,
                    created_at INTEGER NOT NULL, acked_at INTEGER, deletes_done INTEGER DEFAULT 0, chapter_id INTEGER)
            """.trimIndent(),
            "CREATE INDEX commits_by_owner ON commits(owner, seq)",
            """
            CREATE TABLE tombstones(
                    owner TEXT NOT NULL, series_id INTEGER NOT NULL, generation INTEGER NOT NULL, PRIMARY KEY(owner, series_id))
            """.trimIndent(),
            """
            CREATE TABLE subscriptions(
                    owner TEXT NOT NULL, series_id INTEGER NOT NULL, generation INTEGER NOT NULL, favorite INTEGER NOT NULL,
                    auto_update INTEGER NOT NULL, scope TEXT NOT NULL, start_chapter_id INTEGER, known_done_json TEXT,
                    owner_root TEXT NOT NULL, legacy_root INTEGER NOT NULL, series_title TEXT NOT NULL, last_checked_at INTEGER,
                    PRIMARY KEY(owner, series_id))
            """.trimIndent(),
            """
            CREATE TABLE series_sources(
                    owner TEXT NOT NULL, series_id INTEGER NOT NULL, source TEXT NOT NULL, server_rank INTEGER NOT NULL,
                    last_seen_at INTEGER NOT NULL, commits INTEGER NOT NULL DEFAULT 0, failures INTEGER NOT NULL DEFAULT 0,
                    PRIMARY KEY(owner, series_id, source))
            """.trimIndent(),
        ),
    )

    /**
     * The guard runs once, when EngineSchema is first accessed, so a mismatch fails before any
     * migration is applied. It sits below the migrations declaration because Kotlin runs an
     * object's property initializers and init blocks in textual order. Placed above it, the check
     * would read migrations before it is assigned. VERSION is a const and is inlined, so its
     * position does not matter. With the one migration list at index 0, the version is 0 + 1 = 1,
     * which matches VERSION 1.
     */
    init {
        // check throws IllegalStateException, and its message lambda is evaluated only on failure.
        // For example, appending a second migration list while VERSION stays 1 gives a size of 2,
        // and the first use of the object then throws. Raising VERSION to 2 without adding a list
        // gives a size of 1 against 2 and also throws. Each new migration must therefore be
        // appended to the end and paired with a VERSION bump.
        check(migrations.size == VERSION) { "EngineSchema.VERSION must equal the number of migrations." }
    }
}
