package local.mornimane.manhwavault.offline.router

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull
import local.mornimane.manhwavault.offline.contracts.ApiGateway
import local.mornimane.manhwavault.offline.contracts.ApiResult
import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.Lane
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.ResolvedChapter
import local.mornimane.manhwavault.offline.contracts.SelectedBy
import local.mornimane.manhwavault.offline.contracts.SourceChoice

/**
 * Resolve flow control: lane-tagged resolve budgets, a MangaDex pre-resolve rate bucket and
 * slow-resolve hedging in front of every chapterPages() call:
 *
 *  - downloads and reader resolves draw from separate semaphores; metered mode lowers only the
 *    download budget;
 *  - the expected source starts immediately; if it has not answered within the lane's hedge delay
 *    after its request started, one hedge resolve preferring another source races it;
 *  - the first successful resolve wins and the other one is cancelled. A hedge that wins against
 *    a still-pending primary records the primary's elapsed wait as a slow resolve.
 *
 * Only completed attempts are scored for source health.
 */
class ResolveCoordinator(
  private val policy: OfflinePolicy,
  private val api: ApiGateway,
  private val families: HostFamilies,
  private val health: HealthStore,
  private val profiles: SeriesProfiles,
  private val clock: Clock,
  private val logger: RouterLogger = RouterLogger.NONE,
) {

  private val downloadSlots = PrioritySemaphore(policy.transfer.resolveSlots)
  private val readerSlots = PrioritySemaphore(policy.transfer.readerLane.resolveSlots)
  private val mangadex = MangadexResolveBucket(policy, clock)

  /** Metered mode switches the download resolve budget to its metered limit. */
  fun setMetered(metered: Boolean) {
    // Only the download budget changes, and reader slots keep their limit.
    val slots = if (metered) policy.transfer.resolveSlotsMetered else policy.transfer.resolveSlots
    downloadSlots.setLimit(slots)
  }

  /** The source a resolve is expected to land on: the explicit preferred source, else the
   *  preferred release's source, else the first non-excluded server-order entry of the series
   *  profile. */
  private fun expectedSource(owner: String, seriesId: Long, choice: SourceChoice): String? {
    // A preferred release that the profiles do not know falls through to the series' server order.
    return choice.preferSource
      ?: choice.preferRelease?.let { profiles.release(it)?.source }
      ?: profiles.profile(owner, seriesId)?.serverOrder
        ?.firstOrNull { it !in choice.excludeSources }
  }

  private fun isMangadex(source: String?): Boolean =
    source != null && families.isMangadexSource(source, health.familyOfSource(source))

  /**
   * Run one resolve through the lane budget; the permit is released however the call ends.
   * `withTimeoutOrNull` backs the pages timeout up with TIMEOUT_GRACE_MS of slack.
   */
  internal suspend fun call(
    owner: String,
    chapterId: Long,
    lane: Lane,
    choice: SourceChoice,
    expected: String?,
    hedge: Boolean,
    onStarted: ((Long) -> Unit)? = null,
  ): Attempt {
    val slots = if (lane == Lane.READ) readerSlots else downloadSlots
    val permit = slots.acquire(lane, 0L)
    try {
      // The bucket is taken while the permit is held and before the start time, so its wait counts
      // in neither the duration nor the hedge delay.
      if (isMangadex(expected)) mangadex.take(lane == Lane.READ)
      val started = clock.elapsedMs()
      onStarted?.invoke(started)
      val timeout = if (choice.releaseOnly) policy.transfer.pagesReleaseOnlyTimeoutMs
      else policy.transfer.pagesTimeoutMs
      // A null from the timeout becomes HOST_TRANSIENT, which is a source failure and is scored.
      // For example, a 20_000 ms pages timeout is abandoned after 25_000 ms.
      val result = withTimeoutOrNull(timeout + TIMEOUT_GRACE_MS) {
        api.chapterPages(owner, chapterId, choice, timeout)
      } ?: ApiResult.Failed(ErrorClass.HOST_TRANSIENT, null, "timeout", null, "pages request timed out")
      return Attempt(result, clock.elapsedMs() - started, expected, hedge)
    } finally {
      // The permit is released on cancellation too, so a cancelled loser frees its slot.
      slots.release(permit)
    }
  }

  /**
   * The hedge's target: the first candidate in caller order that is neither empty, the expected
   * source nor excluded, is not on the expected source's host family, is not another MangaDex
   * source when the expected one is MangaDex, and whose family circuit is not open.
   */
  private fun hedgeTarget(
    expected: String?,
    candidates: List<String>,
    choice: SourceChoice,
  ): String? {
    val observed = health.sourceFamilies()
    val expectedFamily = expected?.let { HostFamilies.familyForSource(it, observed) }
    val expectedIsMangadex = expected != null && families.isMangadexSource(expected, expectedFamily)
    return candidates.firstOrNull { source ->
      if (source.isEmpty() || source == expected || source in choice.excludeSources) return@firstOrNull false
      val family = HostFamilies.familyForSource(source, observed)
      // When the expected family is unknown, candidates are not filtered by family.
      if (expectedFamily != null && family == expectedFamily) return@firstOrNull false // same host family
      // alternative MangaDex sources are not a diverse path
      if (expectedIsMangadex && families.isMangadexSource(source, family)) return@firstOrNull false
      // never hedge onto a family whose circuit is open
      health.circuitPhase(family) != CircuitPhase.OPEN
    }
  }

  /**
   * Resolve with slow-resolve hedging. `hedgeCandidates` is the caller's ordered list of hedge
   * sources. Coroutine cancellation propagates to both attempts through structured concurrency.
   */
  suspend fun resolve(
    owner: String,
    seriesId: Long,
    chapterId: Long,
    lane: Lane,
    choice: SourceChoice,
    hedgeCandidates: List<String>,
    onRequestStarted: (() -> Unit)? = null,
  ): ApiResult<ResolvedChapter> = coroutineScope {
    val expected = expectedSource(owner, seriesId, choice)

    // This start time is replaced by the real request start once the primary gets its permit, so
    // slow-resolve time leaves out queueing.
    var primaryStartedAt = clock.elapsedMs()
    val primaryStarted = CompletableDeferred<Unit>()
    val primary = async {
      call(owner, chapterId, lane, choice, expected, hedge = false) {
        primaryStartedAt = it
        primaryStarted.complete(Unit)
        onRequestStarted?.invoke()
      }
    }

    val hedgeAfter = if (lane == Lane.READ) policy.hedge.readerResolveAfterMs
    else policy.hedge.resolveAfterMs
    // The timer starts only once the primary's request has started, after the permit and any
    // MangaDex token. A primary still queued for a slot never triggers a hedge.
    val hedgeTimer = async { primaryStarted.await(); delay(hedgeAfter) }
    // Whichever fires first: the slow-resolve timer or the primary's outcome — a primary that
    // answers before the timer gets no hedge.
    val early: Attempt? = try {
      // If both are ready at once, the primary's clause is listed first and wins, so an answer
      // that lands with the timer still gets no hedge.
      select<Attempt?> {
        primary.onAwait { it }
        hedgeTimer.onAwait { null }
      }
    } finally {
      // Cancelling the timer matters because coroutineScope waits for every child, and the idle
      // timer would otherwise hold the resolve open.
      hedgeTimer.cancel()
    }

    // A primary that fails before the timer ends the resolve with its own failure: hedge stays
    // null, so the loop below does not run.
    var win: Attempt? = early?.takeIf { it.result is ApiResult.Ok }
    var primaryAttempt: Attempt? = early
    var hedgeAttempt: Attempt? = null
    var hedge: Deferred<Attempt>? = null

    if (early == null) {
      // slow-resolve hedge: the expected source did not answer within the hedge delay
      val target = hedgeTarget(expected, hedgeCandidates, choice)
      if (target != null) {
        val hedgeChoice = SourceChoice(null, target, true, choice.excludeReleases, choice.excludeSources, false)
        logger.info("resolve hedge for chapter $chapterId: $expected slow, trying $target")
        // The hedge passes the target as its expected source, so the MangaDex bucket and any
        // failure score apply to the target.
        hedge = async(start = CoroutineStart.DEFAULT) {
          call(owner, chapterId, lane, hedgeChoice, expected = target, hedge = true)
        }
      }
    }

    // A failed attempt does not end the race while the other is still running. For example, a
    // hedge that fails first leaves the loop waiting on the primary.
    while (win == null && (primaryAttempt == null || (hedge != null && hedgeAttempt == null))) {
      val pending = buildList {
        if (primaryAttempt == null) add(primary)
        if (hedge != null && hedgeAttempt == null) add(hedge!!)
      }
      if (pending.isEmpty()) break
      val attempt = select<Attempt> {
        pending.forEach { d -> d.onAwait { it } }
      }
      if (attempt.hedge) hedgeAttempt = attempt else primaryAttempt = attempt
      if (attempt.result is ApiResult.Ok) win = attempt
    }

    if (win != null) {
      // the losing side is cancelled; a hedge won against a still-pending primary records the
      // primary's elapsed wait as a slow resolve of the expected source
      if (win.hedge && primaryAttempt == null) {
        primary.cancel(CancellationException("resolve hedge won"))
        // This records the wait from the primary's request start to the hedge win, for example
        // start at 1_000 and win at 4_500 gives 3_500 ms.
        if (expected != null) health.recordSlowResolve(expected, clock.elapsedMs() - primaryStartedAt)
      }
      if (!win.hedge && hedge != null) hedge.cancel(CancellationException("primary resolve won"))
    }

    // score every completed attempt, primary and hedge alike
    listOfNotNull(primaryAttempt, hedgeAttempt).forEach { record(it) }

    // With no winner, the primary's failure comes before the hedge's.
    val result = win ?: primaryAttempt ?: hedgeAttempt
      ?: return@coroutineScope ApiResult.Failed(ErrorClass.HOST_TRANSIENT, null, null, null, "no resolve result")
    finish(owner, seriesId, result, choice)
  }

  private fun record(attempt: Attempt) {
    when (val result = attempt.result) {
      is ApiResult.Ok -> health.recordResolve(
        result.value.release.source, attempt.durationMs, true, null,
      )
      is ApiResult.Failed -> {
        // Score the completed attempt's intended source, whether it was the primary or a hedge,
        // but only for failure classes that say something about the source.
        attempt.expectedSource?.let { source ->
          if (result.errorClass in SOURCE_FAILURES)
            health.recordResolve(source, null, false, result.errorClass)
        }
      }
    }
  }

  /** Post-resolve bookkeeping: series-profile observation, the release-expiry default and
   *  selected_by attribution — a hedge win or an honoured preference changed the outcome,
   *  whatever the server claimed. */
  private fun finish(
    owner: String,
    seriesId: Long,
    attempt: Attempt,
    choice: SourceChoice,
  ): ApiResult<ResolvedChapter> {
    val result = attempt.result
    if (result !is ApiResult.Ok) return result
    val resolved = result.value
    // This check must come before pages[0]. An empty list also teaches no family and is never
    // remembered in the profile.
    if (resolved.pages.isEmpty()) {
      // an empty page list counts as a permanent release failure
      return ApiResult.Failed(ErrorClass.RELEASE_PERMANENT, null, "empty-pages", null, "empty page list")
    }
    // learn the source's host family from its first page URL
    health.learnSourceFamily(resolved.release.source, families.familyOf(resolved.pages[0]))
    // A server-given expiry is kept. Otherwise only the source "mangadex" gets resolvedAtMs plus
    // the default, and every other source stays without an expiry.
    val expiresAtMs = resolved.expiresAtMs ?: resolved.let {
      if (it.release.source == HostFamilies.MANGADEX_SOURCE) it.resolvedAtMs + policy.engine.mangadexDefaultExpiryMs else null
    }
    val preferredHonored = (choice.preferRelease != null && resolved.release.chapterId == choice.preferRelease) ||
      (choice.preferSource != null && resolved.release.source == choice.preferSource)
    val selectedBy = when {
      // Hedge attribution takes precedence over an honoured preference.
      attempt.hedge -> SelectedBy.RESOLVE_HEDGE.wire
      resolved.selectedBy == SelectedBy.SERVER.wire && preferredHonored -> SelectedBy.DEVICE_HEALTH.wire
      else -> resolved.selectedBy
    }
    // The adjusted copy is the one both remembered and returned.
    val final = resolved.copy(expiresAtMs = expiresAtMs, selectedBy = selectedBy)
    profiles.rememberResolve(owner, seriesId, final)
    return ApiResult.Ok(final)
  }

  companion object {
    /** slack above the pages request timeout before the call is abandoned */
    private const val TIMEOUT_GRACE_MS = 5_000L

    /** the resolve failures that carry source signal; other failure classes say nothing about
     *  the source */
    private val SOURCE_FAILURES = setOf(
      ErrorClass.HOST_TRANSIENT, ErrorClass.RELEASE_PERMANENT,
      ErrorClass.SOURCE_BLOCKED, ErrorClass.AWAITING_SOURCE,
    )

  }

  internal data class Attempt(
    val result: ApiResult<ResolvedChapter>,
    val durationMs: Long,
    val expectedSource: String?,
    val hedge: Boolean,
  )
}
