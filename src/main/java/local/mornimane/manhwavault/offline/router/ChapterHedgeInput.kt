/*
 * Gathers everything known about one chapter download at a moment, such as page and byte progress,
 * stalls, token expiry, alternative releases, concurrency counts and per-family and per-source
 * statistics, into one read-only value.
 */
package local.mornimane.manhwavault.offline.router

import local.mornimane.manhwavault.offline.contracts.Lane
import local.mornimane.manhwavault.offline.contracts.NetworkKind
import local.mornimane.manhwavault.offline.contracts.ReleaseRef
import local.mornimane.manhwavault.offline.contracts.SourceMode

/**
 * The properties are plain vals, so a change means building a new value with copy. expiresAtMs may
 * be null, and sourceMode is BALANCED when the caller omits it.
 */
data class ChapterHedgeInput(
    val nowMs: Long,
    val network: NetworkKind,
    val lane: Lane,
    val release: ReleaseRef,
    val family: String,
    val startedAtMs: Long,
    val pagesDone: Int,
    val pagesTotal: Int,
    val bytesDone: Long,
    val lastProgressAtMs: Long,
    val stallsLast30s: Int,
    val alternatives: List<ReleaseRef>,
    val serverOrder: List<String>,
    val expiresAtMs: Long?,
    val tokenExpiredSeen: Boolean,
    val alreadyHedged: Boolean,
    val activeChapters: Int,
    val activeHedges: Int,
    val sourceFamilies: Map<String, String>,
    val families: Map<String, FamilyStats>,
    val sources: Map<String, SourceStats>,
    val sourceMode: SourceMode = SourceMode.BALANCED,
)
