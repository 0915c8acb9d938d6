/*
 * Runs one page download as a race between a primary transfer and an optional duplicate, inside a
 * coroutine scope so that both child transfers end before the function returns. A loop waits on
 * the unfinished transfers with a clamped timeout. A timeout leads to stall checks, and a
 * completion is sorted into a winner, a tail miss or nothing. After the loop, the outcome becomes
 * a committed page, a tail-miss retry or a failure recorded in host health. Loop state lives in
 * local variables, and the duplicate ticket goes to the caller's holder.
 */
package local.mornimane.manhwavault.offline.router

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull
import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.PageJob
import local.mornimane.manhwavault.offline.contracts.PageOutcome

/**
 * Races the primary transfer against at most one duplicate. The first transfer that
 * returns a valid file with an acceptable tail wins and the other one is cancelled.
 *
 * While the primary transfer has no result and soft-stalls, a single duplicate is
 * launched if the policy allows duplicates and a duplicate pool ticket is available.
 * A hard-stalled transfer is cancelled.
 *
 * Stall checks run every 50 to 500 ms until a winner is found or no transfer is pending.
 * On every exit, valid results that did not win have their part files deleted.
 */
internal suspend fun PageFetcher.race(
    keys: HostFamilyKeys, job: PageJob,
    holder: PageFetcher.TicketHolder, tailMissBytes: Long?,
): PageFetcher.AttemptResult = coroutineScope {
    val family = keys.family
    val start = clock.elapsedMs()
    // Thresholds are computed once, from the lane and the family's median first-byte and page
    // times, so they stay fixed for the whole race.
    val thresholds = StallRules.thresholds(job.lane, health.p50TtfbMs(family), health.p50PageMs(family), policy)
    // This is null when the family has no average page size, and the same value is passed to every
    // probe.
    val expectedPageBytes = health.ewmaPageBytes(family)?.toLong()

    // The same Progress instance goes to the transfer and to probe, so the stall checks read
    // whatever is recorded there.
    val progress1 = PageFetcher.Progress(start)
    val primary = async { transferPrimary(job, keys, progress1) }
    var duplicate: Deferred<PageFetcher.TransferResult>? = null
    var progress2: PageFetcher.Progress? = null

    var primaryResult: PageFetcher.TransferResult? = null
    var duplicateResult: PageFetcher.TransferResult? = null

    var winner: PageFetcher.TransferResult.Valid? = null
    var tailMiss: PageFetcher.TransferResult.Valid? = null

    try {
        while (winner == null) {
            // The list is rebuilt on each pass, so only transfers without a recorded result are
            // awaited. When it is empty, the loop ends, possibly with no winner.
            val incompleteDeferreds = ArrayList<Deferred<PageFetcher.TransferResult>>(2)
            if (primaryResult == null) incompleteDeferreds.add(primary)
            if (duplicate != null && duplicateResult == null) incompleteDeferreds.add(duplicate)

            if (incompleteDeferreds.isEmpty()) break

            val now = clock.elapsedMs()
            val probe1 = probe(progress1, now, expectedPageBytes)
            // A finished primary contributes Long.MAX_VALUE, which drops it from the minimum taken
            // below.
            var checkInMs = if (primaryResult == null) {
                StallRules.nextCheckInMs(probe1, thresholds, duplicate != null)
            } else {
                Long.MAX_VALUE
            }

            if (progress2 != null && duplicateResult == null) {
                checkInMs = minOf(checkInMs, StallRules.nextCheckInMs(probe(progress2, now, expectedPageBytes), thresholds, true))
            }

            // The value is clamped, e.g. 1200 gives 500, 20 or 0 (an immediate check) gives 50, and
            // Long.MAX_VALUE (no live check) gives 500.
            val waitTimeout = checkInMs.coerceIn(50L, 500L)
            // select yields the first deferred whose onJoin fires, and that includes one ended by
            // cancellation. The timeout makes it null instead, which sends control to the stall
            // branch.
            val finished = withTimeoutOrNull(waitTimeout) {
                select<Deferred<PageFetcher.TransferResult>> {
                    incompleteDeferreds.forEach { deferred -> deferred.onJoin { deferred } }
                }
            }

            if (finished == null) {
                // Nothing finished in time: check both transfers for stalls.
                val nowAfter = clock.elapsedMs()
                if (primaryResult == null) {
                    val verdict = StallRules.verdict(probe(progress1, nowAfter, expectedPageBytes), thresholds)
                    if (verdict == StallVerdict.HARD) {
                        progress1.hardStalled = true
                        primary.cancel(CancellationException("hard stall"))
                    } else if (verdict.soft && duplicate == null && policy.stall.duplicatesPerPage > 0) {
                        val ticket = pools.tryAcquireDuplicate(job.lane, keys)
                        if (ticket != null) {
                            holder.duplicate = ticket
                            // The duplicate's Progress starts at nowAfter, so its stall timings
                            // count from its own launch and not from the race start.
                            val duplicateProgress = PageFetcher.Progress(nowAfter)
                            progress2 = duplicateProgress
                            duplicate = async { transferSecondary(job, keys, duplicateProgress) }
                            listener?.onDuplicateStarted(job, verdict)
                            logger.info("${verdict.wire} stall on $family page ${job.fileStem}: duplicate request")
                        }
                    }
                }
                // The duplicate is checked even when the primary has already finished.
                if (duplicate != null && progress2 != null && duplicateResult == null &&
                    StallRules.verdict(probe(progress2, nowAfter, expectedPageBytes), thresholds) == StallVerdict.HARD
                ) {
                    progress2.hardStalled = true
                    duplicate.cancel(CancellationException("hard stall"))
                }
                // The next pass rebuilds the list, so a duplicate launched here joins the
                // following select.
                continue
            }

            val isPrimary = finished === primary
            // The !! holds because duplicate is only assigned after progress2 is set.
            val result = completed(finished, if (isPrimary) progress1 else progress2!!)
            if (isPrimary) primaryResult = result else duplicateResult = result

            if (result is PageFetcher.TransferResult.Valid) {
                // Example: with tailComplete false, an unknown content length and a null
                // tailMissBytes, the tail is rejected. A non-null tailMissBytes accepts it.
                val tailAccepted = result.tailComplete || result.contentLengthKnown || tailMissBytes != null
                if (tailAccepted) {
                    winner = result
                } else {
                    val otherPending = if (isPrimary) {
                        duplicate != null && duplicateResult == null
                    } else {
                        primaryResult == null
                    }
                    // Keep the earlier incomplete tail once no other transfer is pending.
                    if (otherPending || tailMiss == null) tailMiss = result
                }
            }
        }

        val validResult = winner
        val missed = tailMiss
        if (validResult != null) {
            // A loser cancelled here has no recorded result. A loser that already finished with a
            // valid result has its part file deleted in the finally block.
            if (primary.isActive) primary.cancel(CancellationException("duplicate won"))
            if (duplicate != null && duplicate.isActive) duplicate.cancel(CancellationException("primary won"))
            commit(job, keys, validResult, start, duplicate != null, tailMissBytes)
        } else if (missed != null) {
            logger.info("tail mismatch without Content-Length on $family page ${job.fileStem}: downloading again")
            // Only the bytes are passed on. The missed result is not the winner, so its part file
            // is deleted in the finally block.
            PageFetcher.AttemptResult.TailMiss(missed.bytes)
        } else {
            val failResults = listOfNotNull(primaryResult, duplicateResult)
                .filterIsInstance<PageFetcher.TransferResult.Failed>()
            // A non-cancelled failure is preferred. For example, a primary cancelled for a hard
            // stall and a duplicate failing with an HTTP error report the duplicate's failure. A
            // synthetic cancelled failure is used when no Failed result exists.
            val relevantFailedResult = failResults.firstOrNull { it.verdict.errorClass != ErrorClass.CANCELLED }
                ?: (primaryResult as? PageFetcher.TransferResult.Failed)
                ?: PageFetcher.TransferResult.Failed(
                    PageFailureVerdict(ErrorClass.CANCELLED, false, false, "cancelled"),
                    null, null, "cancelled"
                )

            // Cancelled outcomes are not recorded in health, and the flag passed below is false
            // for them.
            if (relevantFailedResult.verdict.errorClass != ErrorClass.CANCELLED) {
                health.recordPageFailure(family, relevantFailedResult.verdict, relevantFailedResult.retryAfterMs)
            }

            PageFetcher.AttemptResult.Failed(
                PageOutcome.Failed(
                    relevantFailedResult.verdict.errorClass,
                    relevantFailedResult.status,
                    relevantFailedResult.retryAfterMs,
                    relevantFailedResult.message,
                ),
                relevantFailedResult.verdict.errorClass != ErrorClass.CANCELLED,
            )
        }
    } finally {
        // This also runs when the scope throws or is cancelled. Only recorded valid results that
        // did not win are deleted here.
        listOfNotNull(primaryResult, duplicateResult)
            .filterIsInstance<PageFetcher.TransferResult.Valid>()
            .filter { it !== winner }
            .forEach { fileOps.delete(it.part) }
    }
}
