/*
 * Downloads a single page image to disk with bounded retries, and can try a second copy of the
 * request when the first one stalls before any response arrives. Control runs fetch →
 * fetchWithRetries → attemptOnce (network check and pool ticket) → race → runCandidate (transfer
 * plus a watchdog) → transfer/transferBody, then back out through commit, which renames the part
 * file and records host health. A candidate and its watchdog share one Progress object: the
 * transfer writes timestamps and byte counts, and the watchdog reads them and cancels a candidate
 * that stays idle past the read timeout. Every failure becomes a PageOutcome.Failed through the
 * classifier, and its retryability decides whether the retry loop sleeps or returns.
 */
package local.mornimane.manhwavault.offline.router

import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.NetworkKind
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.PageJob
import local.mornimane.manhwavault.offline.contracts.PageOutcome

/**
 * Fetches one page image: acquires a pool ticket, transfers the body into a `.part` file,
 * classifies the response and body, checks the image's completeness tail and promotes the part
 * file to `<fileStem>.<ext>`. Failures are mapped through the [ErrorClassifier] and retried
 * according to [RetrySchedule].
 */
internal class PageFetcher(
    internal val policy: OfflinePolicy,
    private val families: HostFamilies,
    internal val health: HealthStore,
    internal val pools: FamilyPools,
    private val transport: PageTransport,
    internal val clock: Clock,
    private val network: () -> NetworkKind,
    internal val throttle: DebugThrottle,
    private val attempts: AttemptRegistry,
    private val userAgent: String,
    private val diagnostics: RouterDiagnostics? = null,
    // Notified about every failed attempt. Null = nobody listens.
    internal val listener: FetchListener? = null,
    private val random: () -> Double = { Math.random() },
    internal val fileOps: PageFileOps = PageFileOps.Default,
    internal val logger: RouterLogger = RouterLogger.NONE,
) {
    // Built from the same policy and host families as the fetcher, and used for every response,
    // body and exception classification below.
    private val classifier: ErrorClassifier = ErrorClassifier(policy, families)

    /** How an attempt ended. */
    sealed interface AttemptResult {
        // Terminal success; fetchWithRetries returns its outcome directly.
        data class Stored(val outcome: PageOutcome.Stored) : AttemptResult

        // Reported to the listener, and ends the loop when retryable is false or the retry
        // schedule grants no delay.
        data class Failed(
            val outcome: PageOutcome.Failed,
            /** False when the failure must not be retried. */
            val retryable: Boolean,
        ) : AttemptResult

        /** A transfer of [bytes] without its end marker; the next attempt re-fetches with this length. */
        data class TailMiss(val bytes: Long) : AttemptResult
    }

    /** Fetch one page, with the full retry policy. */
    suspend fun fetch(job: PageJob): PageOutcome = coroutineScope {
        // The work runs in its own child coroutine, so it can be cancelled without cancelling the
        // caller.
        val deferred = async { fetchWithRetries(job) }
        // The deferred is registered under the job's attemptKey, and the returned function removes
        // it again in finally on success, failure or cancellation alike.
        val deregister = attempts.register(job.attemptKey, deferred)
        try {
            deferred.await()
        } catch (_: CancellationException) {
            // Only the attempt itself was cancelled; a cancelled caller still propagates.
            ensureActive()
            // Reached only while the caller is still active, so a cancelled attempt becomes an
            // ordinary CANCELLED result instead of an exception.
            PageOutcome.Failed(ErrorClass.CANCELLED, null, null, "attempt cancelled")
        } finally {
            deregister()
        }
    }

    private suspend fun fetchWithRetries(job: PageJob): PageOutcome {
        // Keys are computed once and reused by every attempt, so all retries use the same host
        // family.
        val keys = families.keysOf(job.url)
        var hostRetries = 0
        var otherRetries = 0
        // Null until an attempt ends in TailMiss. After that it holds that transfer's byte count
        // and is passed into the next attempt.
        var lastTailMissBytes: Long? = null
        while (true) {
            // A TailMiss touches neither retry counter, so the re-fetch it triggers costs no retry
            // budget.
            val result = attemptOnce(job, keys, lastTailMissBytes)
            when (result) {
                is AttemptResult.Stored -> return result.outcome
                is AttemptResult.TailMiss -> lastTailMissBytes = result.bytes
                is AttemptResult.Failed -> {
                    listener?.onAttemptFailed(job, result.outcome)
                    if (!result.retryable) return result.outcome
                    // Host-transient failures and all other failures use separate retry counters.
                    val hostTransient = result.outcome.errorClass == ErrorClass.HOST_TRANSIENT
                    // The counter passed is the number of retries already spent in that class, so
                    // the first retry uses 0, and random() supplies the jitter value. A null delay
                    // means the schedule has given up, and the last failure is returned.
                    val delayMs = RetrySchedule.pageRetryDelayMs(
                        result.outcome.errorClass,
                        if (hostTransient) hostRetries else otherRetries,
                        random(),
                        policy,
                    ) ?: return result.outcome
                    // Incremented only after a delay was granted.
                    if (hostTransient) hostRetries++ else otherRetries++
                    delay(delayMs)
                }
            }
        }
    }

    private suspend fun attemptOnce(
        job: PageJob,
        keys: HostFamilyKeys,
        tailExpectedBytes: Long?,
    ): AttemptResult {
        // Checked before a pool ticket is taken, so an offline device fails at once without
        // queueing, and this failure is not retried.
        if (network() == NetworkKind.NONE) {
            return AttemptResult.Failed(
                PageOutcome.Failed(
                    errorClass = ErrorClass.DEVICE_OFFLINE,
                    httpStatus = null,
                    retryAfterMs = null,
                    message = "no network",
                ),
                retryable = false,
            )
        }
        // May suspend until the pool grants a ticket for this lane and host family, using the
        // job's priority key.
        val ticket = try {
            pools.acquire(job.lane, keys, job.priorityKey)
        } catch (rejected: PoolRejected) {
            // A pool rejection ends the fetch immediately but keeps the pool's retryAfterMs in the
            // outcome.
            return AttemptResult.Failed(
                PageOutcome.Failed(
                    errorClass = rejected.errorClass,
                    httpStatus = null,
                    retryAfterMs = rejected.retryAfterMs,
                    message = rejected.message ?: "rejected",
                ),
                retryable = false,
            )
        }
        // Filled by race if it takes a second ticket for a duplicate, so the finally below can
        // release that ticket too.
        val holder = TicketHolder()
        try {
            return race(keys, job, holder, tailExpectedBytes)
        } finally {
            // Both tickets are released whether race returns or throws, including on cancellation.
            pools.release(ticket)
            holder.duplicate?.let { pools.release(it) }
        }
    }

    // Carries the duplicate's ticket out of race back to attemptOnce, which owns its release.
    internal class TicketHolder {
        var duplicate: PoolTicket? = null
    }

    /**
     * Runs the primary transfer; a primary that stalls before its response headers gets one
     * duplicate on a second pool ticket. A valid result is committed.
     */
    private suspend fun race(
        job: PageJob,
        keys: HostFamilyKeys,
        tailExpectedBytes: Long?,
        holder: TicketHolder,
    ): AttemptResult = coroutineScope {
        // Start of the whole race. Commit measures total duration from here, so time spent on a
        // stalled primary counts toward a duplicate's duration.
        val startedAt = clock.elapsedMs()
        var duplicate = false
        var progress = Progress(startedAtMs = startedAt)
        var result = runCandidate(this, job, keys, duplicate, progress)
        // A duplicate is tried only when the primary failed, was marked hardStalled (by the
        // watchdog or the call timeout) and never saw response headers. A primary that stalled
        // mid-body is not duplicated. The duplicate runs after the primary has finished, not
        // alongside it.
        if (result is TransferResult.Failed && progress.hardStalled && progress.headersAtMs < 0L) {
            val ticket = try {
                pools.acquire(job.lane, keys, job.priorityKey)
            } catch (_: PoolRejected) {
                null
            }
            if (ticket != null) {
                holder.duplicate = ticket
                duplicate = true
                // A fresh Progress lets the duplicate's watchdog measure idleness from the
                // duplicate's own start.
                progress = Progress(startedAtMs = clock.elapsedMs())
                result = runCandidate(this, job, keys, duplicate, progress)
            }
        }
        // A CANCELLED verdict is reported as not retryable; every other transfer failure is
        // retryable, subject to the retry schedule.
        when (result) {
            is TransferResult.Valid ->
                if (!result.tailComplete && !result.contentLengthKnown && tailExpectedBytes == null) {
                    // First transfer without an end marker: fetch once more before accepting it.
                    fileOps.delete(result.part)
                    // The part file is discarded, and fetchWithRetries repeats the attempt with
                    // tailExpectedBytes set to this length; the next Valid result is then
                    // committed even without an end marker. Example: 900000 bytes, no
                    // Content-Length and no end marker give TailMiss(900000), and the second
                    // attempt commits whatever it gets.
                    AttemptResult.TailMiss(result.bytes)
                } else {
                    // Reached when the tail check passed, the response declared its length, or
                    // this is already the repeat after a TailMiss.
                    commit(job, keys, result, startedAt, duplicate, tailExpectedBytes)
                }
            is TransferResult.Failed -> AttemptResult.Failed(
                PageOutcome.Failed(result.verdict.errorClass, null, result.retryAfterMs, result.message),
                retryable = result.verdict.errorClass != ErrorClass.CANCELLED,
            )
        }
    }

    private suspend fun runCandidate(
        scope: CoroutineScope,
        job: PageJob,
        keys: HostFamilyKeys,
        duplicate: Boolean,
        progress: Progress,
    ): TransferResult {
        // The candidate and its watchdog are children of race's scope, so cancelling race cancels
        // both.
        val deferred = scope.async { transfer(job, keys, duplicate = duplicate, progress = progress) }
        // Watchdog: cancels the candidate once it has sent no data for the read timeout.
        val watchdog = scope.launch {
            // The poll interval doubles from MIN_TICK_MS up to MAX_TICK_MS, running 50, 100, 200,
            // 400 and then 500 ms.
            var tick = MIN_TICK_MS
            while (isActive) {
                delay(tick)
                tick = minOf(tick * 2, MAX_TICK_MS)
                val now = clock.elapsedMs()
                // Before headers, idleness is counted from the candidate's start; after headers,
                // from the last recorded progress. Example: with readTimeoutMs 10000 and last
                // progress at 4000, the stall is flagged once now reaches 14000.
                val idleSince = if (progress.headersAtMs >= 0L) progress.lastProgressAtMs else progress.startedAtMs
                if (now - idleSince >= policy.transfer.readTimeoutMs) {
                    // Set before cancelling so that completed() can tell a stall from an ordinary
                    // cancellation.
                    progress.hardStalled = true
                    deferred.cancel()
                    break
                }
            }
        }
        try {
            return completed(deferred, progress)
        } finally {
            // Stops the watchdog once the candidate has a result, so the watchdog cannot cancel a
            // finished transfer.
            watchdog.cancel()
        }
    }

    // Builds a snapshot of a candidate: time since start, whether headers arrived, idle time since
    // the last progress (or since start before headers), bytes so far, and the Content-Length,
    // falling back to expectedDefault. Example: start 1000, headers seen, last progress 1500 and
    // now 2000 give elapsed 1000 and idle 500.
    internal fun probe(progress: Progress, now: Long, expectedDefault: Long?): StallProbe {
        val headersSeen = progress.headersAtMs >= 0L
        return StallProbe(
            now - progress.startedAtMs,
            headersSeen,
            now - if (headersSeen) progress.lastProgressAtMs else progress.startedAtMs,
            progress.bytes,
            progress.contentLength ?: expectedDefault,
        )
    }

    // A cancelled candidate is reported as a read timeout when the watchdog stalled it.
    internal suspend fun completed(deferred: Deferred<TransferResult>, progress: Progress): TransferResult =
        try {
            deferred.await()
        } catch (_: CancellationException) {
            // Rethrows if race's own scope is cancelled. Only a cancellation of this one candidate
            // is turned into a result.
            currentCoroutineContext().ensureActive() // parent cancellation must propagate
            if (progress.hardStalled) {
                // Classified as a read timeout, together with whether the device still has a
                // network.
                val verdict = classifier.classify(
                    PageFailureSignal.Thrown(
                        PageExceptionKind.READ_TIMEOUT, network() != NetworkKind.NONE,
                    ),
                )!!
                TransferResult.Failed(
                    verdict, null, null,
                    "no data for ${policy.transfer.readTimeoutMs} ms",
                )
            } else {
                // This CANCELLED verdict makes race report the attempt as not retryable.
                TransferResult.Failed(
                    PageFailureVerdict(ErrorClass.CANCELLED, throttle = false, hardStall = false, reason = "cancelled"),
                    null, null, "cancelled",
                )
            }
        }

    /** Mutable per-candidate progress signals (read by the watchdog). */
    internal class Progress(val startedAtMs: Long) {
        /**
         * The fields are volatile because the transfer writes them while the watchdog coroutine
         * reads them, possibly on another thread.
         */
        @Volatile var lastProgressAtMs: Long = startedAtMs
        @Volatile var bytes: Long = 0
        /**
         * -1 is the "no headers yet" marker that the watchdog, race and probe test with >= 0.
         */
        @Volatile var headersAtMs: Long = -1 // >= 0 once startup (headers) is reached
        @Volatile var contentLength: Long? = null
        @Volatile var hardStalled: Boolean = false // read-timeout cancellation, not sibling win
    }

    // ─── per-candidate transfer ────────────────────────────────────────────────────────────

    internal sealed interface TransferResult {
        /**
         * Its part file survives transfer's finally and is then either renamed by commit or
         * deleted by race.
         */
        data class Valid(
            val part: File,
            val bytes: Long,
            val header: ImageHeader,
            val ttfbMs: Long,
            /** The completeness tail check passed. */
            val tailComplete: Boolean,
            /** The response carried a Content-Length. */
            val contentLengthKnown: Boolean,
        ) : TransferResult

        /**
         * status is set for response and body failures; retryAfterMs is set only for response
         * failures.
         */
        data class Failed(
            val verdict: PageFailureVerdict,
            val status: Int?,
            val retryAfterMs: Long?,
            val message: String,
        ) : TransferResult
    }

    internal suspend fun transfer(
        job: PageJob,
        keys: HostFamilyKeys,
        duplicate: Boolean,
        progress: Progress,
    ): TransferResult {
        // The primary and the duplicate use distinct part names.
        val part = File(job.targetDir, "${job.fileStem}${if (duplicate) ".dup.part" else ".part"}")
        var response: TransportResponse? = null
        var result: TransferResult? = null
        try {
            // callTimeoutMs bounds the whole call, headers and body together. withTimeoutOrNull
            // turns its expiry into null instead of an exception.
            result = withTimeoutOrNull(policy.transfer.callTimeoutMs) {
                    transferBody(job, keys, part, progress) { response = it }
                } ?: run {
                    // Call timeout: the whole call took too long.
                    progress.hardStalled = true
                    val verdict = classifier.classify(
                        PageFailureSignal.Thrown(
                            PageExceptionKind.CALL_TIMEOUT, network() != NetworkKind.NONE,
                        ),
                    )!!
                    TransferResult.Failed(verdict, null, null, "call timeout")
                }
            return result
        } catch (t: CancellationException) {
            // This must come before the generic Exception handler, which would otherwise catch
            // cancellation as well.
            throw t
        } catch (t: IllegalArgumentException) {
            // A malformed request can never succeed; fail it permanently.
            val verdict = PageFailureVerdict(
                ErrorClass.RELEASE_PERMANENT,
                throttle = false,
                hardStall = false,
                reason = "invalid-request",
            )
            result = TransferResult.Failed(verdict, null, null, "invalid page request: ${t.message}")
            return result
        } catch (t: Exception) {
            // Any other exception is mapped to an exception kind and classified with the current
            // network state.
            val verdict = classifier.classify(
                PageFailureSignal.Thrown(
                    ErrorClassifier.exceptionKind(t), network() != NetworkKind.NONE,
                ),
            )!!
            result = TransferResult.Failed(verdict, null, null, "${verdict.reason}: ${t.message ?: t.javaClass.simpleName}")
            return result
        } finally {
            // The response was captured through the onResponse callback, so it is closed even when
            // transferBody throws after execute returned.
            try { response?.close() } catch (_: Exception) { /* best effort */ }
            // Only a valid part file is kept for the commit.
            if (result !is TransferResult.Valid) fileOps.delete(part)
        }
    }

    private suspend fun transferBody(
        job: PageJob,
        keys: HostFamilyKeys,
        part: File,
        progress: Progress,
        onResponse: (TransportResponse) -> Unit,
    ): TransferResult {
        val response = transport.execute(
            TransportRequest(job.url, requestHeaders(job.headers)),
        )
        // The response is handed out at once so that transfer can close it on every later path.
        onResponse(response)
        val headersAt = clock.elapsedMs()
        progress.contentLength = response.contentLength
        // Headers count as progress, so from here on the watchdog measures idleness from progress
        // instead of from the start.
        progress.lastProgressAtMs = headersAt // response headers = first byte-level progress
        progress.headersAtMs = headersAt

        val ttfbMs = headersAt - progress.startedAtMs
        // The body prefix is read only for a non-2xx status or an unaccepted content type, where
        // it feeds classification. An acceptable response's body is left unread for streaming.
        val snippet = if (response.status in 200..299 &&
            ErrorClassifier.contentTypeAccepted(response.contentType)
        ) {
            ""
        } else {
            readPrefix(response)
        }
        // A null verdict means the response is acceptable and its body is streamed.
        val responseFailure = classifier.classify(
            PageFailureSignal.Response(
                status = response.status,
                host = keys.host,
                headers = response.headers(),
                contentType = response.contentType,
                contentLength = response.contentLength,
                bodyPrefix = snippet,
            ),
        )
        if (responseFailure != null) {
            // Parsed against the wall clock nowMs instead of the elapsed-time clock used for
            // timings.
            val retryAfterMs = ErrorClassifier.parseRetryAfterMs(
                value = response.header("Retry-After"),
                nowMs = clock.nowMs(),
            )
            return TransferResult.Failed(
                responseFailure, response.status, retryAfterMs,
                "${responseFailure.reason} from ${keys.host}",
            )
        }

        // Body: stream to .part with watchdog-visible progress + byte caps.
        val prefix = ByteArray(policy.transfer.sniffPrefixBytes.toInt())
        // Written by transferBodyChunks through the Ref holders and copied out after the stream
        // ends.
        var prefixLen = 0
        var total = 0L
        fileOps.open(part).use { out ->
            val buffer = ByteArray(BUFFER_BYTES)
            val prefixSeen = Ref.IntRef()
            val totalRead = Ref.LongRef()
            abortOnCancellation({ response.abort() }) {
                transferBodyChunks(response, buffer, prefixSeen, prefix, totalRead, this@PageFetcher, out, progress, keys)
            }
            prefixLen = prefixSeen.element
            total = totalRead.element
            // An oversized stream is rejected anyway, so it is not synced.
            if (total <= policy.transfer.pageMaxBytes) fileOps.sync(out)
        }
        // With no prefix bytes there is no header to sniff, so the body check sees headerParsed =
        // false.
        val sniffed = if (prefixLen > 0) ImageHeaderSniffer.sniff(prefix, prefixLen) else null
        val bodyFailure = classifier.classify(
            PageFailureSignal.Body(
                contentLength = response.contentLength,
                bytesReceived = total,
                headerParsed = sniffed != null,
            ),
        )
        if (bodyFailure != null) {
            return TransferResult.Failed(
                bodyFailure, response.status, null,
                "${bodyFailure.reason} ($total bytes from ${keys.host})",
            )
        }

        // Completeness tail: check the file's end against the sniffed format.
        val tail = PageIntegrity.readTail(part, policy)
        val header = sniffed!!
        // At most HEAD_BYTES (64) leading bytes go to the tail check, alongside the tail read back
        // from the file.
        val head = prefix.copyOf(minOf(HEAD_BYTES, prefixLen))
        val tailComplete = PageIntegrity.tailComplete(header.format, total, head, tail, policy)
        return TransferResult.Valid(
            part = part,
            bytes = total,
            header = header,
            ttfbMs = ttfbMs,
            tailComplete = tailComplete,
            contentLengthKnown = response.contentLength != null,
        )
    }

    // Example: extra {Authorization: x, Referer: r} gives [Referer to r, User-Agent to userAgent,
    // Accept to DEFAULT_ACCEPT]. A User-Agent or Accept supplied by the caller, in any letter
    // case, is kept instead of the default.
    private fun requestHeaders(extra: Map<String, String>): List<Pair<String, String>> {
        // Credential headers are never forwarded to page hosts.
        val result = extra
            .filterNot { it.key.lowercase(Locale.ROOT) in AUTH_HEADERS }
            .map { (k, v) -> k to v }
            .toMutableList()
        if (result.none { (name, _) -> name.equals("User-Agent", ignoreCase = true) }) {
            result += "User-Agent" to userAgent
        }
        if (result.none { (name, _) -> name.equals("Accept", ignoreCase = true) }) {
            result += "Accept" to DEFAULT_ACCEPT
        }
        return result
    }

    private suspend fun readPrefix(response: TransportResponse): String {
        // Latin-1 maps every byte to one character.
        val buffer = ByteArray(PREFIX_BYTES)
        val seen = Ref.IntRef()
        abortOnCancellation({ response.abort() }) {
            readPrefix(seen, buffer, response)
        }
        val length = seen.element
        return String(buffer, 0, length, Charsets.ISO_8859_1)
    }

    // ─── ordered commit ────────────────────────────────────────────────────────────────────

    internal fun commit(
        job: PageJob,
        keys: HostFamilyKeys,
        result: TransferResult.Valid,
        startedAt: Long,
        duplicate: Boolean,
        tailExpectedBytes: Long?,
    ): AttemptResult {
        // The extension comes from the sniffed format, not from the URL.
        val finalFile = File(job.targetDir, "${job.fileStem}.${result.header.format.extension}")
        try {
            fileOps.move(result.part, finalFile)
        } catch (t: Exception) {
            // The part file is removed when the rename fails, and this failure is always marked
            // retryable.
            fileOps.delete(result.part)
            val verdict = classifier.classify(
                PageFailureSignal.Thrown(ErrorClassifier.exceptionKind(t), network() != NetworkKind.NONE),
            )!!
            return AttemptResult.Failed(
                PageOutcome.Failed(verdict.errorClass, null, null, "rename failed: ${t.message}"),
                retryable = true,
            )
        }
        // Measured from race's start, so it includes the time a stalled primary took before a
        // duplicate.
        val totalMs = clock.elapsedMs() - startedAt
        // Health is recorded only after the rename succeeded.
        health.recordPageSuccess(keys.family, result.bytes, result.ttfbMs, totalMs)

        // Pages accepted without their end marker are reported as a diagnostic; the
        // description carries no URL.
        if (!result.tailComplete) {
            // Under race's rules, an incomplete tail reaches this point either with a known
            // Content-Length or on the repeat after a TailMiss. The message then compares the two
            // lengths. Example: 900000 then 950000 bytes give "length changed from 900000 to
            // 950000".
            val cause = when {
                result.contentLengthKnown -> "Content-Length matched"
                tailExpectedBytes == null || tailExpectedBytes != result.bytes ->
                    "length changed from $tailExpectedBytes to ${result.bytes}"
                else -> "same length twice"
            }
            diagnostics?.report(
                owner = job.owner,
                kind = "tail-mismatch",
                family = keys.family,
                errorClass = ErrorClass.INVALID_IMAGE,
                message = "${result.header.format.wire} page ${job.fileStem} accepted without its end " +
                    "marker ($cause)",
            )
        }
        // duplicated tells the caller that the stored copy came from the second ticket.
        return AttemptResult.Stored(
            PageOutcome.Stored(
                fileName = finalFile.name,
                bytes = result.bytes,
                width = result.header.width,
                height = result.header.height,
                durationMs = totalMs,
                duplicated = duplicate,
            ),
        )
    }

    companion object {
        private const val PREFIX_BYTES = 2048
        private const val HEAD_BYTES = 64
        private const val BUFFER_BYTES = 64 * 1024
        private const val MIN_TICK_MS = 50L
        private const val MAX_TICK_MS = 500L
        private const val RETRY_TICK_MS = 500L
        const val DEFAULT_ACCEPT = "image/avif,image/webp,image/*;q=0.8"

        /** Credential headers stripped from page requests. */
        private val AUTH_HEADERS = setOf(
            "authorization",
            "proxy-authorization",
            "x-mv-engine-token",
            "apikey",
        )

        /**
         * Builds the User-Agent string from the app version and the Android release.
         * requestHeaders sends it only when the job supplies no User-Agent.
         */
        fun userAgent(versionName: String, androidRelease: String): String =
            "ManhwaVault/$versionName (Android $androidRelease; personal offline reader)"
    }
}
