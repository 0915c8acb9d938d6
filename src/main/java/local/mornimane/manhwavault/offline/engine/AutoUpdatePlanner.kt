package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.JobClass
import local.mornimane.manhwavault.offline.contracts.JobNetwork
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.ServerManifest

/**
 * Auto-update decisions (pure). For candidates that pass the gates (favorite+autoUpdate, cooldown,
 * retry time, tombstone), the manifest is derived again with subscription.scope, and by the number
 * of new chapters the result is auto-queueing (≤ auto cap, net=UNMETERED) or a notification only.
 */
object AutoUpdatePlanner {

    /** Candidates: favorite and autoUpdate, past the cooldown, no unfinished work, retry time passed, latest generation (no tombstone). */
    fun dueSubscriptions(
        state: EngineState,
        owner: String,
        nowMs: Long,
        policy: OfflinePolicy,
        retryAt: Map<SeriesKey, Long>,
    ): List<SeriesKey> =
        state.subscriptions.values
            .filter { sub ->
                    sub.owner == owner && sub.favorite && sub.autoUpdate
            }
            .filter { sub ->
                val key = SeriesKey(sub.owner, sub.seriesId)
                // A null lastCheckedAt never counts as recent. With a 3600000 ms interval, a check
                // 1000 ms ago is skipped.
                val recentlyChecked =
                    sub.lastCheckedAt != null &&
                        (nowMs - sub.lastCheckedAt) < policy.autoUpdate.checkIntervalMs
                // Only an ACTIVE job with at least one unfinished chapter blocks the check. A
                // paused job, or an active one with everything finished, does not.
                val hasEngineWork = state.job(key)?.let { job ->
                    job.state == JobState.ACTIVE && state.chapters(key).any { chapterRow -> chapterRow.state.unfinished }
                } == true
                // Without a retry entry the series counts as due immediately.
                val retryDue = (retryAt[key] ?: 0L) <= nowMs
                // A missing tombstone counts as -1, so generation 0 still passes. A tombstone
                // equal to the subscription generation blocks it: tombstone 3 skips generation 3,
                // while generation 4 passes.
                val notTombstoned = (state.tombstones[key] ?: -1L) < sub.generation
                !recentlyChecked && !hasEngineWork && retryDue && notTombstoned
            }
            .sortedWith(compareBy({ it.lastCheckedAt ?: 0L }, { it.seriesId }))
            .map { SeriesKey(it.owner, it.seriesId) }

    /** Next check time of the favorites (null if none). */
    fun nextCheckAt(state: EngineState, owner: String, policy: OfflinePolicy): Long? =
        state.subscriptions.values
            .filter { sub ->
                    sub.owner == owner && sub.favorite && sub.autoUpdate
            }
            .minOfOrNull { sub ->
                (sub.lastCheckedAt ?: 0L) + policy.autoUpdate.checkIntervalMs
            }

    sealed interface Decision {
        /** Auto-queue (= a net UNMETERED job). */
        data class Enqueue(val newChapterIds: List<Long>) : Decision

        /** Over the cap — notify only (no queueing). */
        data class Notify(val newChapterIds: List<Long>) : Decision

        /** No new chapters. */
        data object NoChange : Decision

        /** Unfavorited, so no longer auto-updated. */
        data object Unfavorited : Decision
    }

    fun decide(
        subscription: SubscriptionRow,
        manifest: ServerManifest,
        engineChapters: List<ChapterRow>,
        policy: OfflinePolicy,
    ): Decision {
        // This is checked before range selection, so an unfavorited manifest never yields Enqueue
        // or Notify.
        if (!manifest.isFavorite) return Decision.Unfavorited
        val targets = ChapterRange.select(
            ManifestApplier.rangeItems(manifest),
            subscription.startChapterId,
            subscription.scope,
            policy.engine.sampleChapters,
        )
        // New chapters = those neither committed nor unfinished here and not in knownDone.
        val present = engineChapters
            .filter { row -> row.state == ChapterState.COMMITTED || row.state.unfinished }
            .map { row -> row.chapterId }
            .toSet()
        // New chapters keep the order of targets.chapterIds.
        val newIds = targets.chapterIds.filter { id ->
            id !in subscription.knownDone && id !in present
        }
        return when {
            newIds.isEmpty() -> Decision.NoChange
            // The cap is inclusive. With a cap of 5, five new chapters are enqueued and six only
            // notify.
            newIds.size <= policy.autoUpdate.maxBackgroundChapters -> Decision.Enqueue(newIds)
            else -> Decision.Notify(newIds)
        }
    }

    /** Builds an AUTO/UNMETERED job — carrying over knownDone and extras of a same-generation job. */
    fun autoJob(subscription: SubscriptionRow, existing: JobRow?, nowMs: Long): JobRow {
        // Carry-over applies only to a job of the same generation. An older generation's cover,
        // deficit, pause reason and knownDone are dropped.
        val sameGeneration = existing?.takeIf { it.generation == subscription.generation }
        return JobRow(
            subscription.owner,
            subscription.seriesId,
            subscription.generation,
            JobClass.AUTO,
            subscription.scope,
            subscription.startChapterId,
            JobNetwork.UNMETERED,
            JobState.ACTIVE,
            sameGeneration?.pausedReason,
            subscription.seriesTitle,
            subscription.ownerRoot,
            subscription.legacyRoot,
            sameGeneration?.coverUrl,
            sameGeneration?.coverHeaders ?: emptyMap(),
            sameGeneration?.primarySource,
            sameGeneration?.deficit ?: 0.0,
            sameGeneration?.lastServedAt ?: 0L,
            nowMs,
            sameGeneration?.createdAt ?: nowMs,
            nowMs,
            subscription.knownDone + (sameGeneration?.knownDone ?: emptySet()),
            null,
            EngineJson.isoTime(nowMs),
            sameGeneration?.coverState,
            null,
            false,
            null,
        )
    }
}
