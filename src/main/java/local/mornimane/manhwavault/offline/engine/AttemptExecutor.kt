/*
 * Turns planner resolve actions and download results into changes to the shared engine state: it
 * validates and launches resolves, converts resolve results into new, refreshed or retired
 * attempts, and applies page outcomes and failure decisions to chapter, attempt, job and
 * series-source rows. beginResolve records a ResolveTicket in core.flight.resolves, and
 * onResolveResult acts only while that exact ticket is still registered. Row changes are batched
 * through core.writer.writeWith (page results through queuePage/queueAttempt). Affected attempts
 * then get cancelAttemptCalls and syncQueued. applyChapterDecision is where every FailurePolicy
 * decision becomes row changes, delegating to exclude, pauseStorage, blockAuth and the journal,
 * and it may pass a diagnostic to diagnosticSink.
 */
package local.mornimane.manhwavault.offline.engine

import java.io.File
import kotlinx.coroutines.withContext
import local.mornimane.manhwavault.offline.contracts.ApiResult
import local.mornimane.manhwavault.offline.contracts.AuthState
import local.mornimane.manhwavault.offline.contracts.CommitKind
import local.mornimane.manhwavault.offline.contracts.EngineDiagnostic
import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.JsonNumber
import local.mornimane.manhwavault.offline.contracts.JsonString
import local.mornimane.manhwavault.offline.contracts.OfflineLayout
import local.mornimane.manhwavault.offline.contracts.PageOutcome
import local.mornimane.manhwavault.offline.contracts.ResolvedChapter
import local.mornimane.manhwavault.offline.contracts.SourceChoice

/**
 * Starts, refreshes and retires source attempts, and applies chapter failure
 * decisions.
 */
internal class AttemptExecutor(
  internal val core: EngineCore,
  private val journal: CommitJournal,
) {
  // Convenience accessors: this manager is largely read/write of the shared core.
  private val state get() = core.state
  internal val policy get() = core.policy

  // Time of the last diagnostic handed out, per chapter.
  private val lastDiagnosticAt = HashMap<ChapterKey, Long>()
  // Receives diagnostics to upload, per owner.
  var diagnosticSink: (owner: String, diagnostic: EngineDiagnostic) -> Unit = { _, _ -> }

  // ── Resolve ───────────────────────────────────────────────────────────────

  suspend fun beginResolve(action: PlannerAction.Resolve): Boolean {
    // Returns true only when a ticket was registered; most false returns leave state untouched,
    // but the loop-guard branch applies an await decision before returning false.
    val chapter = state.chapter(action.chapter) ?: return false
    val job = state.job(action.chapter.series)?.takeIf { it.state == JobState.ACTIVE } ?: return false
    // At most one resolve per chapter is in flight, whatever its purpose.
    if (chapter.key in core.flight.resolves) return false
    val now = core.clock.nowMs()
    when (val p = action.purpose) {
      ResolvePurpose.Primary -> {
        if (chapter.state != ChapterState.PENDING && chapter.state != ChapterState.PARKED &&
          chapter.state != ChapterState.AWAITING_SOURCE
        ) return false
        // A null nextAttemptAt counts as 0, so the chapter is due at once; only a backoff time
        // still in the future blocks it.
        if ((chapter.nextAttemptAt ?: 0L) > now) return false
        // When the loop guard trips, the chapter goes to AWAITING_SOURCE through the shared
        // decision path with no attempt, so every live attempt is failed and a commit is
        // journaled.
        if (FailurePolicy.guardTripped(chapter, now, policy.transfer)) {
          applyChapterDecision(job, chapter, null, FailurePolicy.await(now, policy.transfer, "loop-guard"), ErrorClass.AWAITING_SOURCE)
          return false
        }
      }
      is ResolvePurpose.Hedge -> {
        val from = state.attempts[p.fromAttemptId] ?: return false
        if (from.state != AttemptState.ACTIVE) return false
      }
      is ResolvePurpose.Same -> {
        val attempt = state.attempts[p.attemptId] ?: return false
        if (!attempt.state.live) return false
      }
    }
    // The resolve counter uses a fixed six-hour window. With a window that opened 2h ago and
    // resolves6h = 4, it becomes 5 and the start stays. With one that opened 7h ago, it resets to
    // 1 and the window restarts at now. Only Primary moves the chapter to RESOLVING, which
    // onResolveResult later checks.
    val newResolves = chapter.copy(
      state = if (action.purpose == ResolvePurpose.Primary) ChapterState.RESOLVING else chapter.state,
      resolves6h = if (now - chapter.resolvesWindowStart < SIX_HOURS_MS) chapter.resolves6h + 1 else 1,
      resolvesWindowStart = if (now - chapter.resolvesWindowStart < SIX_HOURS_MS) chapter.resolvesWindowStart else now,
      updatedAt = now,
    )
    // The chapter update and every deficit update land in one batch.
    core.writer.writeWith {
      chapter(newResolves)
      action.deficits.forEach { (jobKey, deficit) ->
        val row = state.job(jobKey) ?: return@forEach
        // Only the acting job's deficit clock restarts. Other jobs keep their lastServedAt.
        job(if (jobKey == job.key) row.copy(deficit = deficit, lastServedAt = now) else row.copy(deficit = deficit))
      }
    }
    // The ticket is registered only after the write succeeds. Its identity, not its contents, is
    // what onResolveResult compares.
    core.flight.resolves[chapter.key] = ResolveTicket(action.purpose, action.choice, laneOf(job, chapter))
    return true
  }

  /** A resolve op returned. The marker recorded at start must still match. */
  suspend fun onResolveResult(key: ChapterKey, ticket: ResolveTicket, result: ApiResult<ResolvedChapter>) {
    // This is reference inequality, so a newer ticket with equal fields still makes this older
    // result a no-op.
    if (core.flight.resolves[key] !== ticket) return // superseded
    core.flight.resolves.remove(key)
    val chapter = state.chapter(key) ?: return
    val job = state.job(key.series)?.takeIf { it.state == JobState.ACTIVE } ?: return
    // A Primary result is dropped if something moved the chapter out of RESOLVING while the call
    // ran.
    if (ticket.purpose == ResolvePurpose.Primary && chapter.state != ChapterState.RESOLVING) return
    when (result) {
      is ApiResult.Ok -> onResolved(job, chapter, ticket, result.value)
      is ApiResult.Failed -> onResolveFailed(job, chapter, ticket, result)
    }
  }

  private suspend fun onResolved(job: JobRow, chapter: ChapterRow, ticket: ResolveTicket, data: ResolvedChapter) {
    val now = core.clock.nowMs()
    val release = data.release
    // Sources are learned before the usability check below, so even an unusable release updates
    // ranks and families.
    learnSources(job, data, ticket.choice)
    // Every resolved release joins triedReleases, and any successful resolve resets resolveTries
    // to 0.
    val tried = chapter.triedReleases + release.chapterId
    val resolved = chapter.copy(
      knownReleases = (chapter.knownReleases + release + data.alternatives).distinct(),
      alternatives = data.alternatives,
      triedReleases = tried,
      resolveTries = 0,
      updatedAt = now,
    )
    val purpose = ticket.purpose
    if (data.pages.isEmpty() || resolved.excludedReleases.contains(release.chapterId) ||
      resolved.excludedSources.contains(release.source)
    ) {
      // An excluded release or one without pages cannot serve. An excluded release
      // with pages excludes its whole source when the API lacks steering-v1;
      // otherwise the release itself is excluded.
      val decision = if (data.pages.isNotEmpty() && !core.api.features().contains("steering-v1")) {
        FailureDecision.ExcludeSource(release.source, ErrorClass.RELEASE_PERMANENT)
      } else {
        FailureDecision.ExcludeRelease(release.chapterId, ErrorClass.RELEASE_PERMANENT)
      }
      // Only a Same resolve names an attempt, and only one still present in state is used.
      val target = (purpose as? ResolvePurpose.Same)?.attemptId?.let { state.attempts[it] }
      if (purpose == ResolvePurpose.Primary) {
        // The row is written first and re-read, so the decision sees the new known and tried
        // releases. The !! relies on the chapter still being in state right after the write.
        writeChapter(resolved.copy(state = ChapterState.PENDING))
        applyChapterDecision(job, state.chapter(chapter.key)!!, null, decision, ErrorClass.RELEASE_PERMANENT)
      } else if (target != null) {
        writeChapter(resolved)
        applyChapterDecision(job, state.chapter(chapter.key)!!, target, decision, ErrorClass.RELEASE_PERMANENT)
      } else {
        writeChapter(resolved)
        // A failed hedge release only matters for a switch: its paused source is made active
        // again.
        if (purpose is ResolvePurpose.Hedge) resumeSwitchSource(purpose)
      }
      return
    }
    when (purpose) {
      ResolvePurpose.Primary -> {
        // A paused attempt on the same release is revived in place only if the page count still
        // matches; otherwise a fresh primary replaces everything.
        val paused = state.liveAttempts(chapter.key)
          .firstOrNull { it.state == AttemptState.PAUSED && it.release == release }
        if (paused != null && paused.pageCount == data.pages.size) {
          refreshAttempt(job, resolved, paused, data)
          return
        }
        // The live set is captured before startAttempt, so the new attempt is not in it. The
        // replacement starts first, then all earlier live attempts, paused ones included, become
        // LOST.
        val retire = state.liveAttempts(chapter.key)
        startAttempt(job, resolved, data, AttemptRole.PRIMARY, null, ticket.choice)
        retire(retire, AttemptState.LOST)
      }
      is ResolvePurpose.Same -> {
        val attempt = state.attempts[purpose.attemptId]
        // This clears the re-resolve request that the ReResolveSame decision added for this
        // attempt.
        core.reResolveDue.remove(purpose.attemptId)
        if (attempt == null || !attempt.state.live) {
          writeChapter(resolved)
          return
        }
        // refreshAttempt can itself still replace the attempt if the page count changed.
        if (attempt.release == release) {
          refreshAttempt(job, resolved, attempt, data)
        } else {
          // A different release serves now.
          startAttempt(job, resolved, data, AttemptRole.PRIMARY, null, ticket.choice)
          retire(listOf(attempt), AttemptState.LOST)
        }
      }
      is ResolvePurpose.Hedge -> {
        val from = state.attempts[purpose.fromAttemptId]
        if (from == null || from.state != AttemptState.ACTIVE || from.release == release) {
          // The source attempt moved on or already serves this release: only record the resolve.
          writeChapter(resolved.copy(state = state.chapter(chapter.key)?.state ?: resolved.state))
          return
        }
        val liveChapter = state.chapter(chapter.key)
        if (liveChapter?.state?.active != true) {
          // The chapter is no longer active: record the resolve without starting the hedge.
          writeChapter(resolved.copy(state = liveChapter?.state ?: resolved.state))
          return
        }
        // The chapter is passed as TRANSFERRING, and a HEDGE start keeps the state it is given.
        val started = startAttempt(
          job, resolved.copy(state = ChapterState.TRANSFERRING),
          data, AttemptRole.HEDGE, from.attemptId, ticket.choice,
        )
        // startAttempt returns null only when the new row is absent from state, in which case the
        // source keeps running.
        if (purpose.switch && started != null) {
          // Pause the source only once the replacement actually started.
          core.writer.writeWith {
            // The paused source is kept for switchPausedKeepMs so exclude or resumeSwitchSource
            // can bring it back.
            attempt(from.copy(state = AttemptState.PAUSED, pausedUntil = now + policy.engine.switchPausedKeepMs))
          }
          core.cancelAttemptCalls(from.attemptId)
          core.syncQueued(from.attemptId)
        }
        core.log.info("chapter ${chapter.chapterId} ${if (purpose.switch) "switch" else "hedge"} ${from.release.source} -> ${release.source} (${purpose.reason})")
      }
    }
  }

  /** Update the learned source-family table and per-series source order. */
  private fun learnSources(job: JobRow, data: ResolvedChapter, choice: SourceChoice) {
    // Family learning keys off the first page's host rather than the source name.
    data.pages.firstOrNull()?.let { core.families.learn(data.release.source, core.router.familyOf(it)) }
    val now = core.clock.nowMs()
    val existing = state.seriesSources[job.key].orEmpty().associateBy { it.source }
    // The served release's source comes first, then the alternatives' sources, without repeats;
    // the list index is the unsteered rank.
    val candidates = (listOf(data.release.source) + data.alternatives.map { it.source }).distinct()
    // Without steering the resolve's order sets the rank; a steered resolve keeps
    // known ranks and places new sources after the known ones.
    val pins = choice.preferRelease != null || choice.preferSource != null ||
      choice.excludeReleases.isNotEmpty() || choice.excludeSources.isNotEmpty()
    core.writer.writeWith {
      candidates.forEachIndexed { index, source ->
        var rank = index
        val had = existing[source]
        // Example: known A=0 and B=1 (size 2), steered candidates [C, A]. C gets 0+2=2 and A keeps
        // 0. Unsteered, C becomes 0 and A becomes 1.
        if (pins) rank = if (had != null) had.serverRank else rank + existing.size
        // A row is rewritten only when it is new, its rank changed, or it was last seen over 60
        // seconds ago. Commits and failures carry over and start at 0 for new sources.
        if (had == null || had.serverRank != rank || now - had.lastSeenAt > 60_000L) {
          seriesSource(
            SeriesSourceRow(
              owner = job.owner, seriesId = job.seriesId, source = source, serverRank = rank,
              lastSeenAt = now, commits = had?.commits ?: 0, failures = had?.failures ?: 0,
            ),
          )
        }
      }
    }
  }

  /**
   * Refresh a live attempt's URLs in place while its page count still matches the
   * resolve; otherwise replace it with a fresh attempt.
   */
  private suspend fun refreshAttempt(job: JobRow, chapter: ChapterRow, attempt: AttemptRow, data: ResolvedChapter) {
    // On a page-count change, a HEDGE stays a HEDGE and any other role restarts as PRIMARY, which
    // startAttempt may turn back into REPAIR. The peer link is kept and the server's default
    // source choice is used.
    if (attempt.pageCount != data.pages.size) {
      val role = if (attempt.role == AttemptRole.HEDGE) AttemptRole.HEDGE else AttemptRole.PRIMARY
      startAttempt(job, chapter, data, role, attempt.peerAttemptId, SourceChoice.SERVER_DEFAULT)
      retire(listOf(attempt), AttemptState.LOST)
      return
    }
    val now = core.clock.nowMs()
    // Page rows and pagesDone are left untouched, so already stored pages count toward the
    // refreshed attempt. The attempt goes back to ACTIVE and any pause is cleared.
    val refreshed = attempt.copy(
      state = AttemptState.ACTIVE,
      urls = data.pages,
      headers = data.headers,
      dims = data.dimensions,
      expiresAt = expiryOf(data),
      resolvedAt = data.resolvedAtMs,
      selectedBy = data.selectedBy,
      pausedUntil = null,
      lastProgressAt = now,
    )
    core.writer.writeWith {
      attempt(refreshed)
      chapter(
        chapter.copy(
          state = if (chapter.state == ChapterState.TRANSFERRING) {
            ChapterState.TRANSFERRING
          } else if (attempt.pagesDone > 0) {
            ChapterState.TRANSFERRING
          } else {
            ChapterState.READY
          },
          updatedAt = now,
        ),
      )
    }
    // This runs only after the batch is written, so queued work for the attempt sees the new URLs
    // and headers.
    core.syncQueued(attempt.attemptId)
  }

  /**
   * An explicit expiry wins. MangaDex releases fall back to resolvedAt plus the policy default.
   * Any other release has null, meaning no known expiry.
   */
  private fun expiryOf(data: ResolvedChapter): Long? = when {
    data.expiresAtMs != null -> data.expiresAtMs
    // Without an explicit expiry, MangaDex sources get the policy's default expiry.
    core.families.isMangadex(data.release.source) || data.release.source == "mangadex" ->
      data.resolvedAtMs + policy.engine.mangadexDefaultExpiryMs
    else -> null
  }

  private fun pageRowsFor(attempt: AttemptRow, repair: RepairChapter?): List<PageRow> {
    // Only a REPAIR attempt limits work to the listed indexes. For example, pageCount 5 with
    // repair [1, 3] gives SKIP, PENDING, SKIP, PENDING, SKIP. Any other role gets every page
    // PENDING.
    val repairIdx = if (attempt.role == AttemptRole.REPAIR && repair != null) repair.pageIndexes.toSet() else null
    return (0 until attempt.pageCount).map { index ->
      PageRow(
        attemptId = attempt.attemptId,
        idx = index,
        state = if (repairIdx == null || index in repairIdx) PageState.PENDING else PageState.SKIP,
        fileName = null,
        bytes = 0L,
        width = 0,
        height = 0,
        tries = 0,
      )
    }
  }

  // ── Start ─────────────────────────────────────────────────────────────────

  /** Create the attempt, its page map and staging dir, then start its transfer. */
  suspend fun startAttempt(
    job: JobRow,
    chapter: ChapterRow,
    data: ResolvedChapter,
    role: AttemptRole,
    peerId: String?,
    choice: SourceChoice,
  ): AttemptRow? {
    val now = core.clock.nowMs()
    val release = data.release
    val repair = chapter.repair
    // REPAIR applies only to a PRIMARY start on the repair's own release whose indexes all fit the
    // new page count. Repair indexes [2, 7] with 6 pages stay PRIMARY, and an empty index list
    // passes the check.
    val attemptRole = if (repair != null && role == AttemptRole.PRIMARY && repair.release == release &&
      (repair.pageIndexes.all { it < data.pages.size })
    ) {
      AttemptRole.REPAIR
    } else {
      role
    }
    // The staging directory sits under the series directory and is named after the fresh attempt
    // id.
    val attemptId = core.newAttemptId()
    val staging = OfflineLayout.stagingDir(core.seriesDir(job), attemptId)
    // The family comes from the first page's host, or from the source's known family when the
    // resolve has no pages.
    val family = data.pages.firstOrNull()?.let { core.router.familyOf(it) }
      ?: core.families.familyOf(release.source)
    val attempt = AttemptRow(
      attemptId = attemptId,
      owner = job.owner,
      seriesId = job.seriesId,
      chapterId = chapter.chapterId,
      role = attemptRole,
      release = release,
      family = family,
      pageCount = data.pages.size,
      urls = data.pages,
      headers = data.headers,
      dims = data.dimensions,
      expiresAt = expiryOf(data),
      resolvedAt = data.resolvedAtMs,
      stagingPath = staging.path,
      state = AttemptState.ACTIVE,
      pagesDone = 0,
      bytesDone = 0L,
      startedAt = now,
      lastProgressAt = now,
      pausedUntil = null,
      generation = job.generation,
      peerAttemptId = peerId,
      tokenRetry = false,
      selectedBy = data.selectedBy,
    )
    // A hedge keeps the chapter's current state; any other start sets READY before
    // the first page lands.
    val chapterState = when {
      // This checks the requested role, so a PRIMARY start that became REPAIR still sets READY.
      role == AttemptRole.HEDGE -> chapter.state
      else -> ChapterState.READY
    }
    // Starting an attempt clears any pending backoff and resizes the chapter's page estimate.
    val newChapter = chapter.copy(estPages = data.pages.size, state = chapterState, nextAttemptAt = null, updatedAt = now)
    // The attempt, its full page map and the chapter are written in one batch before the staging
    // directory exists on disk.
    core.writer.writeWith {
      attempt(attempt)
      pages(pageRowsFor(attempt, repair))
      chapter(newChapter)
    }
    core.checkpoints.at("attempt.after-insert")
    // Directory creation runs on the IO dispatcher.
    withContext(core.dispatchers.io) { core.files.mkdirs(staging) }
    core.families.learn(release.source, family)
    // A primary attempt adopts matching legacy partial pages.
    if (attemptRole == AttemptRole.PRIMARY) adoptLegacyPages(job, newChapter, attempt)
    core.syncQueued(attemptId)
    // The row is re-read from state so it reflects adopted-page counts; the result is null if the
    // attempt is not in state.
    return state.attempts[attemptId]
  }

  /**
   * Adopt pre-engine partial-store pages into the attempt. Runs only when a legacy
   * partial exists for this chapter and the winning release is the partial's own
   * source and resolved chapter.
   */
  private suspend fun adoptLegacyPages(job: JobRow, chapter: ChapterRow, attempt: AttemptRow) {
    // No legacy partial means nothing to adopt.
    val partial = chapter.existing ?: return
    if (partial.resolvedSource != attempt.release.source) return
    // A partial without a resolved chapter id never matches.
    if (partial.resolvedChapterId == null || partial.resolvedChapterId != attempt.release.chapterId) return
    val seriesDir = core.seriesDir(job)
    val staging = File(attempt.stagingPath)
    // File copying or moving happens on the IO dispatcher; an empty result leaves all rows as
    // written at start.
    val adopted = withContext(core.dispatchers.io) {
      adoptLegacyPageFiles(
        partial, attempt, seriesDir, this@AttemptExecutor, staging,
      )
    }
    if (adopted.isEmpty()) return
    core.writer.writeWith {
      pages(adopted)
      // The counts are read from the current row and replaced, not added; a newly started attempt
      // begins at 0.
      state.attempts[attempt.attemptId]?.let {
        attempt(it.copy(pagesDone = adopted.size, bytesDone = adopted.sumOf { p -> p.bytes }))
      }
    }
    core.log.info("adopted ${adopted.size} legacy pages for chapter ${chapter.chapterId}")
  }

  // ── Chapter-level failure application ─────────────────────────────────────

  /** A resolve operation failed. */
  private suspend fun onResolveFailed(
    job: JobRow,
    chapter: ChapterRow,
    ticket: ResolveTicket,
    failure: ApiResult.Failed,
  ) {
    val now = core.clock.nowMs()
    // Steering support is passed so the policy can choose between steered and unsteered responses.
    val supportsSteering = core.api.features().contains("steering-v1")
    when (val purpose = ticket.purpose) {
      ResolvePurpose.Primary -> {
        val decision = FailurePolicy.onResolve(
          failure.errorClass, failure.code, chapter, ticket.choice, supportsSteering, now, policy.transfer,
        )
        // The chapter is passed as PENDING, so even a Requeue decision writes it out of RESOLVING.
        applyChapterDecision(job, chapter.copy(state = ChapterState.PENDING), null, decision, failure.errorClass, failure.message)
      }
      is ResolvePurpose.Same -> {
        val attempt = state.attempts[purpose.attemptId] ?: return
        // Cancellation and offline failures leave the attempt and chapter unchanged and produce no
        // diagnostic.
        if (failure.errorClass == ErrorClass.CANCELLED || failure.errorClass == ErrorClass.DEVICE_OFFLINE) return
        if (failure.errorClass == ErrorClass.AUTH_UNAVAILABLE) {
          blockAuth()
          return
        }
        if (failure.errorClass == ErrorClass.HOST_TRANSIENT || failure.errorClass == ErrorClass.STALL ||
          failure.errorClass == ErrorClass.TOKEN_EXPIRED || failure.errorClass == ErrorClass.DISK_FULL
        ) {
          // Transient failures count against this attempt's transient budget.
          applyChapterDecision(
            job, chapter, attempt,
            FailurePolicy.onPage(ErrorClass.HOST_TRANSIENT, chapter, attempt, now, policy.transfer),
            failure.errorClass, failure.message,
          )
        } else {
          // Any other failure retires this release.
          applyChapterDecision(
            job, chapter, attempt,
            FailureDecision.ExcludeRelease(attempt.release.chapterId, failure.errorClass),
            failure.errorClass, failure.message,
          )
        }
      }
      is ResolvePurpose.Hedge -> {
        // A switch's replacement resolve failed: restore the paused source.
        resumeSwitchSource(purpose)
      }
    }
  }

  private fun resumeSwitchSource(purpose: ResolvePurpose.Hedge) {
    val from = state.attempts[purpose.fromAttemptId]
    // Only a switch whose source is still PAUSED is resumed; a plain hedge or an already moved
    // source is left alone.
    if (from == null || from.state != AttemptState.PAUSED || !purpose.switch) return
    core.writer.writeWith { attempt(from.copy(state = AttemptState.ACTIVE, pausedUntil = null)) }
    core.syncQueued(from.attemptId)
  }

  /** A page of an attempt is being dispatched: a READY chapter flips to TRANSFERRING. */
  fun onPageDispatched(attempt: AttemptRow) {
    val chapter = state.chapter(attempt.chapterKey) ?: return
    // Only READY flips; any other state, including PENDING or PARKED, is left untouched.
    if (chapter.state == ChapterState.READY) {
      writeChapter(chapter.copy(state = ChapterState.TRANSFERRING, updatedAt = core.clock.nowMs()))
    }
  }

  /** A page download task returned. Only the flight that still owns the page applies it. */
  suspend fun onPageOutcome(attemptId: String, idx: Int, attemptKey: String, outcome: PageOutcome) {
    // A flight token is keyed by attempt and page index, and its attemptKey must match this call.
    val token = core.flight.pages[attemptId to idx]
    if (token == null || token.attemptKey != attemptKey) return // a different flight owns this page now
    // The slot is freed before the row lookups, so it is released even if the attempt or page has
    // since disappeared.
    core.flight.removePage(attemptId, idx)
    val attempt = state.attempts[attemptId] ?: return
    val page = state.page(attemptId, idx) ?: return
    val now = core.clock.nowMs()
    when (val verdict = outcome) {
      is PageOutcome.Stored -> {
        core.stats.clearUnexpectedCancels(attemptId)
        core.meter.record(verdict.bytes, core.clock.elapsedMs())
        // A duplicated store still counts as stall evidence for this attempt.
        if (verdict.duplicated) core.stats.recordStall(attemptId, now)
        // When the page is already STORED, bytes are still metered but the page and attempt counts
        // are not raised a second time.
        if (page.state == PageState.STORED) return // a duplicate beat us to it
        core.writer.queuePage(page.copy(state = PageState.STORED, fileName = verdict.fileName,
          bytes = verdict.bytes, width = verdict.width, height = verdict.height))
        core.writer.queueAttempt(attempt.copy(pagesDone = attempt.pagesDone + 1,
          bytesDone = attempt.bytesDone + verdict.bytes, lastProgressAt = now, tokenRetry = false))
        core.checkpoints.at("page.stored")
        core.syncQueued(attemptId)
      }
      is PageOutcome.Failed -> {
        // The flight slot is already freed, but a failure on a non-ACTIVE attempt changes nothing
        // else.
        if (attempt.state != AttemptState.ACTIVE) return // pause/switch/loss owns the row
        // Unexpected cancels are absorbed silently while the counter returned is below 3; when it
        // reaches 3, the counter clears and the failure is treated as HOST_TRANSIENT.
        val effectiveClass = if (verdict.errorClass == ErrorClass.CANCELLED) {
          val n = core.stats.unexpectedCancel(attemptId)
          if (n < UNEXPECTED_CANCELS_BEFORE_FAILURE) return // retry silently
          core.stats.clearUnexpectedCancels(attemptId)
          ErrorClass.HOST_TRANSIENT
        } else {
          verdict.errorClass
        }
        val job = state.job(SeriesKey(attempt.owner, attempt.seriesId)) ?: return
        val chapter = state.chapter(attempt.chapterKey) ?: return
        if (effectiveClass == ErrorClass.HOST_TRANSIENT || effectiveClass == ErrorClass.STALL) {
          core.stats.recordStall(attemptId, now)
        }
        val decision = FailurePolicy.onPage(effectiveClass, chapter, attempt, now, policy.transfer)
        // A Requeue leaves the page's try count unchanged; every other decision bumps it by one.
        if (decision != FailureDecision.Requeue) {
          core.writer.queuePage(page.copy(tries = page.tries + 1))
        }
        applyChapterDecision(job, chapter, attempt, decision, effectiveClass, verdict.message)
      }
    }
  }

  /**
   * Apply a chapter failure decision: persist the chapter failure state, move the
   * affected attempt(s), schedule any re-resolve/park/await, pause at storage, and
   * mark auth. Centralised so resolve and transfer failures stay consistent.
   */
  suspend fun applyChapterDecision(
    job: JobRow,
    chapter: ChapterRow,
    attempt: AttemptRow?,
    decision: FailureDecision,
    error: ErrorClass,
    message: String = error.wire,
  ) {
    val now = core.clock.nowMs()
    // A Requeue leaves the failure count and last error as they were. Any other decision adds one
    // failure and stores the message cut to 300 characters.
    val failures = if (decision == FailureDecision.Requeue) chapter.failures else chapter.failures + 1
    var c = chapter.copy(
      lastErrorClass = if (decision == FailureDecision.Requeue) chapter.lastErrorClass else error,
      lastError = if (decision == FailureDecision.Requeue) chapter.lastError else message.take(300),
      failures = failures,
      updatedAt = now,
    )
    when (decision) {
      FailureDecision.Requeue -> {
        // An attempt-level Requeue writes nothing; only a resolve-level one with a PENDING chapter
        // is persisted.
        if (attempt == null && c.state == ChapterState.PENDING) writeChapter(c)
      }
      FailureDecision.WaitAuth -> {
        blockAuth()
        // Without an attempt, the chapter is put back to PENDING. With one, the chapter row is not
        // written here.
        if (attempt == null) writeChapter(c.copy(state = ChapterState.PENDING))
      }
      // This branch writes no chapter row.
      FailureDecision.PauseStorage -> pauseStorage()
      is FailureDecision.RetryResolve -> {
        // The chapter waits in PENDING until decision.atMs, when beginResolve's due check lets it
        // resolve again.
        c = c.copy(state = ChapterState.PENDING, nextAttemptAt = decision.atMs, resolveTries = decision.tries)
        writeChapter(c)
      }
      is FailureDecision.Park -> {
        val siblings = state.liveAttempts(chapter.key)
        // A survivor is any other live attempt that is ACTIVE; without a failing attempt there is
        // never a survivor.
        val hasSurvivor = attempt != null && siblings.any { it.attemptId != attempt.attemptId && it.state == AttemptState.ACTIVE }
        if (hasSurvivor) {
          // A healthy sibling keeps the job alive: only this failing attempt pauses.
          core.writer.writeWith {
            attempt(attempt!!.copy(state = AttemptState.PAUSED, pausedUntil = decision.untilMs))
          }
          core.cancelAttemptCalls(attempt!!.attemptId)
          core.syncQueued(attempt.attemptId)
        } else {
          core.writer.writeWith {
            // Every ACTIVE attempt pauses until untilMs and the chapter parks until the same time.
            // Afterwards all live attempts, paused ones included, are cancelled and synced.
            siblings.forEach { if (it.state == AttemptState.ACTIVE) attempt(it.copy(state = AttemptState.PAUSED, pausedUntil = decision.untilMs)) }
            chapter(c.copy(state = ChapterState.PARKED, nextAttemptAt = decision.untilMs, parks = decision.parks))
          }
          siblings.forEach { core.cancelAttemptCalls(it.attemptId); core.syncQueued(it.attemptId) }
        }
      }
      is FailureDecision.ReResolveSame -> {
        // This returns from applyChapterDecision entirely, so no diagnostic is considered either.
        if (attempt == null) return
        core.writer.writeWith {
          // tokenRetry marks the attempt as waiting for a same-release re-resolve; a stored page
          // resets it to false.
          attempt(attempt.copy(tokenRetry = true))
        }
        core.cancelAttemptCalls(attempt.attemptId) // the planner re-resolves it
        core.reResolveDue.add(attempt.attemptId)
        core.syncQueued(attempt.attemptId)
      }
      is FailureDecision.ExcludeRelease -> {
        exclude(job, c, attempt, releaseId = decision.releaseId, source = null)
      }
      is FailureDecision.ExcludeSource -> {
        exclude(job, c, attempt, releaseId = null, source = decision.source)
      }
      is FailureDecision.AwaitSource -> {
        // Every live attempt is failed and the chapter's park, resolve and tried-release history
        // is reset, so the later retry starts fresh.
        val siblings = state.liveAttempts(chapter.key)
        core.writer.writeWith {
          siblings.forEach { attempt(it.copy(state = AttemptState.FAILED)) }
          chapter(
            c.copy(
              state = ChapterState.AWAITING_SOURCE,
              nextAttemptAt = decision.retryAtMs,
              parks = 0,
              resolveTries = 0,
              triedReleases = emptySet(),
            ),
          )
          // Journal the await as a commit in the same batch.
          journal.simpleCommit(
            this, job, CommitKind.AWAITING_SOURCE,
            EngineJson.obj(
              "chapterId" to JsonNumber.of(chapter.chapterId),
              "retryAt" to JsonString(EngineJson.isoTime(decision.retryAtMs)),
              "lastError" to JsonString(decision.message),
            ),
            chapter.chapterId,
          )
        }
        // Calls are cancelled and queues synced before the staging files are deleted.
        siblings.forEach { core.cancelAttemptCalls(it.attemptId); core.syncQueued(it.attemptId) }
        journal.deleteStaging(siblings)
      }
    }
    // Every decision except a plain requeue may hand out a diagnostic.
    if (decision != FailureDecision.Requeue) maybeUploadDiagnostic(job, chapter, failures, error, message)
  }

  private suspend fun exclude(
    job: JobRow,
    chapter: ChapterRow,
    attempt: AttemptRow?,
    releaseId: Long?,
    source: String?,
  ) {
    val live = state.liveAttempts(chapter.key)
    // Victims are live attempts on the excluded release or source. If none match, only the failing
    // attempt is used, and with no attempt there are no victims.
    val victims = live.filter {
      (releaseId != null && it.release.chapterId == releaseId) ||
        (source != null && it.release.source == source)
    }.ifEmpty { listOfNotNull(attempt) }
    // These are all other live attempts, whatever their state.
    val paused = live.filter { it !in victims }
    // Example: excluding a release while a hedge on another source is ACTIVE keeps or sets an
    // active chapter state. With nothing else active, the chapter drops to PENDING for a new
    // resolve.
    val newChapter = chapter.copy(
      excludedReleases = if (releaseId != null) chapter.excludedReleases + releaseId else chapter.excludedReleases,
      excludedSources = if (source != null) chapter.excludedSources + source else chapter.excludedSources,
      state = when {
        // Keep an active chapter state while another attempt still runs.
        paused.any { it.state == AttemptState.ACTIVE } -> if (chapter.state.active) chapter.state else ChapterState.TRANSFERRING
        else -> ChapterState.PENDING
      },
      nextAttemptAt = null,
      parks = 0,
    )
    // The sibling is a PAUSED attempt named as peer by a victim, such as the paused source of a
    // switch.
    val sibling = paused.firstOrNull { it.state == AttemptState.PAUSED && victims.any { v -> v.peerAttemptId == it.attemptId } }
    core.writer.writeWith {
      victims.forEach { attempt(it.copy(state = AttemptState.FAILED)) }
      // If another attempt is still ACTIVE, the paused sibling stays paused. Otherwise it is
      // resumed and the chapter goes back to TRANSFERRING.
      if (sibling != null && paused.any { it.state == AttemptState.ACTIVE }) {
        // A running sibling keeps owning the chapter state.
        chapter(newChapter)
      } else if (sibling != null) {
        // A paused hedge pair's other half becomes the serving attempt again.
        attempt(sibling.copy(state = AttemptState.ACTIVE, pausedUntil = null))
        chapter(newChapter.copy(state = ChapterState.TRANSFERRING))
      } else {
        chapter(newChapter)
      }
      // Count the failure against the series' learned source.
      val teaching = victims.firstOrNull()?.release?.source ?: source
      // The failure is counted only against a source already known for the series; unknown sources
      // get no new row.
      if (teaching != null) {
        state.seriesSources[job.key].orEmpty().firstOrNull { it.source == teaching }?.let { known ->
          seriesSource(known.copy(failures = known.failures + 1))
        }
      }
    }
    // Stall and cancel statistics are dropped for each victim.
    victims.forEach { core.cancelAttemptCalls(it.attemptId); core.syncQueued(it.attemptId); core.stats.forget(it.attemptId) }
    // A resumed or still paused sibling is synced so its queued work matches its state.
    if (sibling != null) core.syncQueued(sibling.attemptId)
    journal.deleteStaging(victims)
  }

  fun pauseStorage() {
    // Only the active owner's work is paused; with no active owner, nothing happens.
    val owner = state.activeOwner ?: return
    val now = core.clock.nowMs()
    // Jobs already paused for any reason are left alone. The event and the attention notice fire
    // only when at least one job changed.
    val affected = state.jobs.values.filter {
      it.owner == owner && it.state == JobState.ACTIVE && it.pausedReason == null
    }
    if (affected.isNotEmpty()) {
      core.writer.writeWith {
        affected.forEach { job(it.copy(pausedReason = PauseReason.STORAGE, updatedAt = now)) }
      }
      core.emit(EngineEvent.State(owner, "paused-storage", "disk-full"))
      notifyAttention("storage", "Paused - storage almost full")
    }
    // Calls are cancelled for every attempt of the owner, whatever its state, over a snapshot of
    // the map.
    state.attempts.values.toList().forEach {
      if (it.owner == owner) core.cancelAttemptCalls(it.attemptId)
    }
    core.disk.invalidate()
  }

  fun blockAuth() {
    val owner = state.activeOwner
    if (owner == null) return
    // A runtime failure while reading the auth state is treated as an unknown (null) state.
    val auth: AuthState? = try {
      core.api.authState(owner)
    } catch (e: RuntimeException) {
      null
    }
    // Attention is raised only when the auth state differs from the one last recorded, so repeated
    // failures with the same state notify once.
    if (core.authBlockedState != auth) {
      core.authBlockedState = auth
      notifyAttention("auth", "Open ManhwaVault to keep downloading")
    }
  }

  private fun notifyAttention(severity: String, summary: String) {
    // Host callback errors are logged and not rethrown, so failure handling continues.
    try {
      core.host.onEngineAttention(severity, summary)
    } catch (error: RuntimeException) {
      core.log.warn("onEngineAttention failed", error)
    }
  }

  private fun writeChapter(chapter: ChapterRow) {
    core.writer.writeWith { chapter(chapter) }
  }

  /** Transition and stage-delete a set of attempts. */
  suspend fun retire(attempts: List<AttemptRow>, to: AttemptState) {
    // Attempts already out of a live state, or no longer in state, are skipped, so retiring twice
    // is harmless.
    val targets = attempts.filter { it.state.live && state.attempts.containsKey(it.attemptId) }
    if (targets.isEmpty()) return
    // All state changes land in one batch before calls are cancelled, queues are synced and
    // staging is deleted.
    core.writer.writeWith { targets.forEach { attempt(it.copy(state = to)) } }
    targets.forEach { core.cancelAttemptCalls(it.attemptId); core.syncQueued(it.attemptId); core.stats.forget(it.attemptId) }
    journal.deleteStaging(targets)
  }

  /**
   * Hand a diagnostic to [diagnosticSink] at the configured failure counts,
   * rate-limited per chapter.
   */
  private fun maybeUploadDiagnostic(
    job: JobRow,
    chapter: ChapterRow,
    failures: Int,
    error: ErrorClass,
    message: String,
  ) {
    // Diagnostics go out only at the exact configured failure counts; with counts {3, 10},
    // failures 3 and 10 qualify and 4 does not.
    if (failures !in policy.engine.diagnosticUploadAtRetries) return
    val now = core.clock.nowMs()
    val last = lastDiagnosticAt[chapter.key]
    // A second qualifying failure for the same chapter within the minimum interval is dropped.
    if (last != null && now - last < policy.engine.diagnosticUploadMinIntervalMs) return
    // The timestamp is recorded before the sink runs, so a throwing sink still counts as sent.
    lastDiagnosticAt[chapter.key] = now
    diagnosticSink(
      job.owner,
      EngineDiagnostic(
        stage = "engine",
        seriesId = job.seriesId,
        chapterId = chapter.chapterId,
        errorClass = error,
        message = "failures=$failures ${message.take(200)}",
      ),
    )
  }

  private companion object {
    /**
     * 6 × 60 × 60,000 = 21,600,000 ms.
     */
    const val SIX_HOURS_MS = 6L * 60 * 60_000L
    /**
     * This is the number of unexpected cancels tolerated per attempt before one counts as a
     * transient host failure.
     */
    const val UNEXPECTED_CANCELS_BEFORE_FAILURE = 3
  }
}
