/*
 * Computes, from one PlannerInput snapshot, the list of actions a single engine tick should take,
 * without changing any state itself. plan first gates on the active owner, the global pause flag
 * and the network, keeps the owner's active jobs that block reports as unblocked, then runs the
 * sub-planners in a fixed order. Later stages read what earlier ones already appended: the
 * subscription check yields to a new FetchManifest, resolves count hedge Resolve actions against
 * their slots, and dispatch skips attempts just queued for Commit. idleOutcome, stuckWork and
 * nextWorkAt explain an idle tick and when work next becomes due.
 */
package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.ChapterProgressView
import local.mornimane.manhwavault.offline.contracts.HedgeAdvice
import local.mornimane.manhwavault.offline.contracts.JobClass
import local.mornimane.manhwavault.offline.contracts.JobNetwork
import local.mornimane.manhwavault.offline.contracts.NetworkKind
import local.mornimane.manhwavault.offline.contracts.ReleaseRef
import local.mornimane.manhwavault.offline.contracts.RunOutcome
import local.mornimane.manhwavault.offline.contracts.SeriesSourceContext
import local.mornimane.manhwavault.offline.contracts.SourceChoice

object Planner {

    /** A "live" progress row idle this long counts as stalled */
    const val STALL_WINDOW_MS = 30_000L

    /**
     * With no runnable job only a subscription check can be planned, and only while the disk is
     * above its floor; with runnable jobs a disk below the floor replaces every other action with
     * a single PauseStorage.
     */
    fun plan(input: PlannerInput): List<PlannerAction> {
        val owner = input.state.activeOwner ?: return emptyList()
        if (input.state.meta["paused_all"] != null) return emptyList()
        if (input.conditions.network == NetworkKind.NONE) return emptyList()
        val active = input.state.jobs.values
            .filter { it.owner == owner && it.state == JobState.ACTIVE }
        val runnable = active.filter { block(it, input) == JobBlock.NONE }
        if (runnable.isEmpty()) {
            val actions = mutableListOf<PlannerAction>()
            if (!input.disk.belowFloor()) planSubscriptionCheck(input, owner, actions)
            return actions
        }

        if (input.disk.belowFloor()) return listOf(PlannerAction.PauseStorage)

        val actions = mutableListOf<PlannerAction>()
        // Keep this order: planSubscriptionCheck looks for the FetchManifest added just before it,
        // planResolves subtracts Resolve actions added by planHedges from its free slots, and
        // planDispatch withholds pages from attempts that planCommits queued.
        planManifest(input, runnable, actions)
        planSubscriptionCheck(input, owner, actions)
        planCovers(input, runnable, actions)
        planCommits(input, runnable, actions)
        if (input.hedgeTick) planHedges(input, runnable, actions)
        planResolves(input, runnable, actions)
        planDispatch(input, runnable, actions)
        return actions
    }

    // ============ job block ============

    fun block(job: JobRow, input: PlannerInput): JobBlock {
        // Checks run in a fixed order and the first match wins, so a user-paused job reports
        // PAUSED_USER even with no network; idleOutcome decides its result from these values.
        if (job.state != JobState.ACTIVE) return JobBlock.FINISHED
        if (job.owner != input.state.activeOwner) return JobBlock.NOT_ACTIVE_OWNER
        if (input.state.meta["paused_all"] != null) return JobBlock.PAUSED_ALL
        if (job.pausedReason == PauseReason.USER) return JobBlock.PAUSED_USER
        if (job.pausedReason == PauseReason.STOPPED_BY_USER) return JobBlock.STOPPED_BY_USER
        if (job.pausedReason == PauseReason.STORAGE) return JobBlock.PAUSED_STORAGE
        if (input.conditions.network == NetworkKind.NONE) return JobBlock.NO_NETWORK
        // A metered network blocks only jobs that need an unmetered one; other jobs keep running
        // on it.
        if (input.conditions.network == NetworkKind.METERED && needsUnmetered(job)) {
            return JobBlock.WAITING_WIFI
        }
        if (!classAllowed(job, input)) return JobBlock.CLASS_NOT_ALLOWED
        return JobBlock.NONE
    }

    /** Auto-update jobs and jobs marked unmetered wait for an unmetered network. */
    fun needsUnmetered(job: JobRow): Boolean =
        job.jobClass == JobClass.AUTO || job.network == JobNetwork.UNMETERED

    /**
     * Passes when the job's own class is allowed; with only REPAIR allowed, a job still passes
     * while at least one of its chapters has a repair marker and is unfinished.
     */
    private fun classAllowed(j: JobRow, input: PlannerInput): Boolean {
        if (j.jobClass in input.allowedClasses) return true
        // an allowed REPAIR class admits a job with any unfinished row under repair
        if (JobClass.REPAIR in input.allowedClasses) {
            return input.state.chapters(j.key).any { it.repair != null && it.state.unfinished }
        }
        return false
    }

    // ============ manifests ============

    fun needsManifest(job: JobRow): Boolean {
        // REPAIR jobs never fetch a manifest; other jobs need one when never checked or when the
        // re-check is due.
        if (job.jobClass == JobClass.REPAIR) return false
        if (job.manifestCheckedAt == null) return true
        return job.manifestDue // re-check interval elapsed
    }

    private fun planManifest(input: PlannerInput, runnable: List<JobRow>, actions: MutableList<PlannerAction>) {
        // one manifest request in flight, never while subscription checks run
        if (input.flight.manifests.isNotEmpty() || input.flight.subscriptionChecks.isNotEmpty()) return
        // A job with no retry entry counts as due at 0. Among due jobs with usable auth, the
        // lowest lane ordinal wins, then the oldest createdAt, then the lowest seriesId, so at
        // most one FetchManifest is emitted.
        val candidate = runnable
            .filter { needsManifest(it) &&
                (input.manifestRetryAt[it.key] ?: 0L) <= input.nowMs &&
                input.authUsable(it.owner) }
            .minWithOrNull(compareBy(
                { it.jobClass.lane.ordinal },
                { it.createdAt },
                { it.seriesId },
            ))
        if (candidate != null) {
            actions += PlannerAction.FetchManifest(candidate.key)
        }
    }

    // ============ auto subscription ============

    private fun planSubscriptionCheck(input: PlannerInput, owner: String, actions: MutableList<PlannerAction>) {
        // In the no-runnable path of plan the action list is still empty here, so only in-flight
        // manifests or checks can hold the check back.
        if (!input.subscriptionChecks) return
        // one check at a time, never behind anything else this tick decided
        if (actions.any { it is PlannerAction.FetchManifest }) return
        if (input.flight.manifests.isNotEmpty() || input.flight.subscriptionChecks.isNotEmpty()) return
        if (input.conditions.network != NetworkKind.UNMETERED) return // updates are unmetered-only
        if (!input.authUsable(owner)) return
        // Only the first key dueSubscriptions returns is checked; any others wait for a later
        // tick.
        val key = AutoUpdatePlanner.dueSubscriptions(
            input.state, owner, input.nowMs, input.policy, input.manifestRetryAt,
        ).firstOrNull() ?: return
        // serial: one per tick, reevaluation decides the next
        actions += PlannerAction.CheckSubscription(key)
    }

    // ============ covers ============

    private fun planCovers(input: PlannerInput, runnable: List<JobRow>, actions: MutableList<PlannerAction>) {
        if (input.flight.covers.isNotEmpty()) return // serial
        // Takes the first runnable job, in runnable order, whose cover is "pending", has a URL and
        // whose manifest has been checked at least once.
        val next = runnable.firstOrNull { it.coverState == "pending" &&
            it.coverUrl != null && it.manifestCheckedAt != null } ?: return
        actions += PlannerAction.FetchCover(next.key)
    }

    // ============ commit ============

    private fun planCommits(input: PlannerInput, runnable: List<JobRow>, actions: MutableList<PlannerAction>) {
        // An attempt commits once it is active, its job is runnable, its chapter is READY or
        // TRANSFERRING, no page is in flight and every expected page row exists and has left
        // PENDING.
        val runnableKeys = runnable.map { it.key }.toSet()
        for (a in input.state.attempts.values) {
            if (a.state != AttemptState.ACTIVE) continue
            if (SeriesKey(a.owner, a.seriesId) !in runnableKeys) continue
            val c = input.state.chapter(a.chapterKey) ?: continue
            if (c.state != ChapterState.READY && c.state != ChapterState.TRANSFERRING) continue
            if (input.flight.pagesOf(a.attemptId).isNotEmpty()) continue
            val pages = input.state.pages(a.attemptId)
            if (pages.size < a.pageCount || a.pageCount == 0) continue
            if (pages.any { it.state == PageState.PENDING }) continue
            actions += PlannerAction.Commit(a.attemptId)
        }
    }

    // ============ hedging ============

    private fun serverOrder(input: PlannerInput, series: SeriesKey): List<String> =
        input.state.seriesSources[series].orEmpty()
            .sortedBy { it.serverRank }
            .map { it.source }

    private fun planHedges(input: PlannerInput, runnable: List<JobRow>, actions: MutableList<PlannerAction>) {
        val policy = input.policy
        val runnableKeys = runnable.map { it.key }.toSet()
        // hedge budget: live hedge attempts and resolves per active chapters
        val activeChapters = runnable.sumOf { j -> input.state.chapters(j.key).count { it.state.active } }
        // The divisor is coerced to at least 1 and the budget to at least 1; with
        // maxPerActiveChapters 4, ten active chapters give 10 / 4 = 2 slots and three give 0,
        // raised to 1.
        val hedgeBudget = maxOf(1, activeChapters / policy.hedge.maxPerActiveChapters.coerceAtLeast(1))
        // Used slots count every active attempt with a peer, not only those of runnable jobs, plus
        // hedge resolves in flight.
        val hedgeAttemptsLive = input.state.attempts.values.count {
            it.state == AttemptState.ACTIVE && it.peerAttemptId != null
        }
        val hedgeResolvesLive = input.flight.resolves.values.count { it.purpose is ResolvePurpose.Hedge }
        var hedgeSlots = hedgeAttemptsLive + hedgeResolvesLive

        // Stalls are counted from this moment onward, so the view carries only the last
        // STALL_WINDOW_MS of stalls.
        val stallFloor = input.nowMs - STALL_WINDOW_MS

        for (a in input.state.attempts.values.toList()) {
            if (a.state != AttemptState.ACTIVE) continue
            if (SeriesKey(a.owner, a.seriesId) !in runnableKeys) continue
            // Repair attempts are never hedged or re-resolved by this pass.
            if (a.role == AttemptRole.REPAIR) continue
            val c = input.state.chapter(a.chapterKey) ?: continue
            if (c.state != ChapterState.READY && c.state != ChapterState.TRANSFERRING) continue
            if (input.flight.resolves.containsKey(c.key)) continue

            // An attempt without expiresAt never counts as expiring. With expiresAt 100000 and a
            // lead of 20000, re-resolving starts once nowMs reaches 80000.
            val expSoon = a.expiresAt != null && input.nowMs >= a.expiresAt - policy.engine.reResolveBeforeExpiryMs
            val recovery = a.attemptId in input.reResolveDue

            // When both hold the purpose is labelled "expiry". These same-release resolves use no
            // hedge slot and skip the budget check, and the attempt is passed over even when auth
            // is unusable.
            if (expSoon || recovery) {
                // expiring or recovering attempts re-resolve their own release
                if (input.authUsable(a.owner)) {
                    actions += PlannerAction.Resolve(
                        c.key, SourceChoice(a.release.chapterId, null, true, emptySet(), emptySet(), true),
                        hedgeCandidates = emptyList(),
                        purpose = ResolvePurpose.Same(a.attemptId,
                            if (expSoon) "expiry" else "recovery"),
                        deficits = emptyMap())
                }
                continue
            }

            // READY chapters only ever get the expiry or recovery re-resolve above; hedge advice
            // is asked for transferring chapters alone.
            if (c.state != ChapterState.TRANSFERRING) continue
            // With the budget used up the router is not asked at all, so ReResolveSame advice is
            // also held back.
            if (hedgeSlots >= hedgeBudget) continue
            if (input.state.liveAttempts(c.key).size > 1) continue // hedge already running
            val job = input.state.job(c.seriesKey) ?: continue
            val pages = input.state.pages(a.attemptId)
            // Skipped pages leave the total; pagesDone counts only STORED pages.
            val estPages = pages.count { it.state != PageState.SKIP }
            val current = ChapterProgressView(
                attemptKey = input.attemptKey(a.attemptId),
                release = a.release,
                family = a.family,
                lane = laneOf(job, c),
                startedAtMs = a.startedAt,
                pagesDone = pages.count { it.state == PageState.STORED },
                pagesTotal = estPages,
                bytesDone = a.bytesDone,
                lastProgressAtMs = a.lastProgressAt,
                stallsLast30s = input.stats.stallsSince(a.attemptId, stallFloor),
            )
            // The router sees only alternatives outside the chapter's excluded releases and
            // sources, plus the series' sources in server-rank order.
            val advice = input.router.hedgeAdvice(
                current, c.alternatives.filter {
                    it.chapterId !in c.excludedReleases && it.source !in c.excludedSources
                }, serverOrder(input, c.seriesKey))
            when (advice) {
                is HedgeAdvice.HedgeRelease -> {
                    val target = advice.target
                    // A concrete target's source takes precedence over preferSource; advice
                    // carrying neither is dropped.
                    val prefer = target?.source ?: advice.preferSource ?: continue
                    if (target != null && target.chapterId in c.excludedReleases) continue
                    if (prefer in c.excludedSources || prefer == a.release.source) continue
                    // A hedge is not placed when both the current and the preferred source are
                    // MangaDex sources.
                    if (input.families.isMangadex(prefer) && input.families.isMangadex(a.release.source)) continue
                    if (!input.authUsable(a.owner)) continue

                    val metered = input.conditions.network == NetworkKind.METERED
                    // On a metered network with unmetered-only hedging the advice becomes a
                    // switch, even when the router asked for a parallel hedge.
                    val switchOnly = advice.switchInsteadOfHedge ||
                        (metered && policy.hedge.unmeteredOnly)
                    // With a target the choice names its release; without one it names only the
                    // preferred source. Either way the chapter's exclusions travel along.
                    actions += PlannerAction.Resolve(
                        c.key,
                        SourceChoice(target?.chapterId,
                            if (target == null) prefer else null,
                            true,
                            c.excludedReleases,
                            c.excludedSources,
                            false),
                        hedgeCandidates = emptyList(),
                        purpose = ResolvePurpose.Hedge(a.attemptId, switchOnly, advice.reason),
                        deficits = emptyMap())
                    // Counting the new hedge here lets later attempts in this same loop see the
                    // tighter budget.
                    hedgeSlots++
                }
                is HedgeAdvice.ReResolveSame -> {
                    // Unlike a hedge, a ReResolveSame advice is acted on without checking auth and
                    // uses no hedge slot.
                    actions += PlannerAction.Resolve(
                        c.key, SourceChoice(a.release.chapterId, null, true, emptySet(), emptySet(), true),
                        hedgeCandidates = emptyList(),
                        purpose = ResolvePurpose.Same(a.attemptId, advice.reason),
                        deficits = emptyMap())
                }
                HedgeAdvice.None -> {}
            }
        }
    }

    // ============ resolves ============

    private fun resolvable(c: ChapterRow, j: JobRow, input: PlannerInput): Boolean {
        // A chapter is resolvable only with no resolve in flight, its backoff time passed (null
        // counts as 0), a present and fresh manifest unless the row is under repair, and a
        // PENDING, PARKED or AWAITING_SOURCE state.
        if (input.flight.resolves.containsKey(c.key)) return false
        if ((c.nextAttemptAt ?: 0L) > input.nowMs) return false
        // a missing or stale manifest holds resolves back, except for rows under repair
        if (j.manifestCheckedAt == null || j.manifestDue) {
            if (c.repair == null) return false
        }
        return when (c.state) {
            ChapterState.PENDING, ChapterState.PARKED, ChapterState.AWAITING_SOURCE -> true
            else -> false
        }
    }

    /**
     * Fills free resolve slots. Each round every runnable job offers its first
     * resolvable chapter; a job whose source family is backed up, or whose
     * chapter the disk cannot admit, sits out the rest of the pass. The
     * candidate with the highest accumulated class credit wins the slot.
     */
    private fun planResolves(input: PlannerInput, runnable: List<JobRow>, actions: MutableList<PlannerAction>) {
        val policy = input.policy
        val transfer = policy.transfer
        // Free slots are the base count minus resolves in flight minus Resolve actions this tick:
        // with 4 slots, 1 in flight and 2 from hedges, one resolve can still be granted.
        val slots = (if (input.conditions.network == NetworkKind.METERED)
            transfer.resolveSlotsMetered else transfer.resolveSlots) -
            input.flight.resolves.size -
            actions.count { it is PlannerAction.Resolve }
        if (slots <= 0) return

        val chaptersOf = runnable.associate { it.key to input.state.chapters(it.key) }
        val currentlyActive = HashMap<SeriesKey, Int>()
        // families holding a resolved attempt whose transfer has not started
        val readyFamilies = HashSet<String>()
        var activeChapters = 0
        var unstartedReady = 0
        for ((key, chapters) in chaptersOf) {
            val n = chapters.count { it.state.active }
            currentlyActive[key] = n
            activeChapters += n
        }
        // Counts READY chapters' active attempts across all jobs; once that count reaches
        // resolvedUnstartedMax no new resolve is planned this tick.
        for (a in input.state.attempts.values) {
            if (a.state != AttemptState.ACTIVE) continue
            val c = input.state.chapter(a.chapterKey) ?: continue
            if (c.state != ChapterState.READY) continue // resolved, transfer not yet started
            unstartedReady++
            readyFamilies += a.family
        }
        if (unstartedReady >= transfer.resolvedUnstartedMax) return
        // with two or more series holding unfinished work each gets the shared cap
        val seriesWithWork = chaptersOf.values.count { chapters -> chapters.any { it.state.unfinished } }
        // With two series holding unfinished rows each is capped at perSeriesActiveWhenShared;
        // with one, that series may use the whole activeChapters limit.
        val perSeriesCap = if (seriesWithWork >= 2) transfer.perSeriesActiveWhenShared else transfer.activeChapters
        val aheadPoolSeconds = transfer.resolveAheadPoolMinutes * 60.0
        // MangaDex discovery stops once the group's backlog passes its horizon
        val mangadexBacklogSeconds = policy.families.groups["mangadex"]?.members.orEmpty()
            .sumOf { input.router.backlogSeconds(it) }

        // Each page in flight reserves the default byte size, whatever its real size.
        val reservedBytes = input.flight.pages.size * policy.disk.inflightDefaultBytes
        val creditSelected = HashMap<SeriesKey, Double>()
        val skipSeries = HashSet<SeriesKey>()
        val resolvedNow = HashSet<ChapterKey>()
        // credit snapshot handed along with each granted resolve
        val grantDeficits = HashMap<SeriesKey, Double>()
        var remaining = slots
        // Each round grants at most one resolve. The loop ends when slots run out, the global
        // active limit is reached, or no job offers a candidate.
        while (remaining > 0) {
            if (activeChapters >= transfer.activeChapters) break
            val candidates = ArrayList<ResolveCandidate>()
            for (job in runnable) {
                if (job.key in skipSeries) continue
                if (!input.authUsable(job.owner)) continue
                // currentlyActive is raised on every grant, so a series that has just reached its
                // cap drops out in the next round.
                if ((currentlyActive[job.key] ?: 0) >= perSeriesCap) continue
                // Takes the series' first chapter in chapters order that is resolvable and
                // class-allowed, skipping chapters already granted in this pass.
                val c = chaptersOf[job.key].orEmpty()
                    .asSequence()
                    .filter { it.key !in resolvedNow }
                    .firstOrNull { resolvable(it, job, input) && classOk(job, it, input) }
                    ?: continue

                // a tripped failure guard leaves the source to the server default
                if (FailurePolicy.guardTripped(c, input.nowMs, transfer)) {
                    // Guarded chapters skip the router, the backlog and disk checks and get no
                    // hedge candidates.
                    candidates += ResolveCandidate(job, c,
                        resolveAction(c, SourceChoice.SERVER_DEFAULT, emptyList()))
                    continue
                }
                val choice = input.router.chooseSource(sourceContext(input, job, c))
                // The chosen source falls back from the router's source, to the source of its
                // preferred release, to the first server-ranked source, to the job's primary
                // source.
                val chosen = choice.preferSource
                    ?: c.knownReleases.firstOrNull { it.chapterId == choice.preferRelease }?.source
                    ?: serverOrder(input, job.key).firstOrNull()
                    ?: job.primarySource
                if (chosen != null) {
                    val family = input.families.familyOf(chosen)
                    // Both must hold: the family's backlog exceeds the ahead pool and the family
                    // already holds a resolved attempt whose transfer has not started.
                    if (input.router.backlogSeconds(family) > aheadPoolSeconds && family in readyFamilies) {
                        // this family is backed up: the series waits this pass
                        skipSeries += job.key
                        continue
                    }
                    if (input.families.isMangadex(chosen) &&
                        1000.0 * mangadexBacklogSeconds > transfer.mangadexResolveHorizonMs) {
                        skipSeries += job.key
                        continue
                    }
                }
                // Admission weighs the chapter's estimated pages times the average page size
                // against the bytes already reserved for pages in flight.
                if (!input.disk.canAdmit(c.estPages, input.ewmaPageBytes, reservedBytes)) {
                    skipSeries += job.key
                    continue
                }

                candidates += ResolveCandidate(job, c,
                    resolveAction(c, choice, hedgeCandidates(input, job, c, chosen)))
            }
            if (candidates.isEmpty()) break
            // every candidate earns its class weight, the winner pays the round's
            // total; ties go to the least recently served job, then the lower series id
            var creditSum = 0.0
            // A job's credit starts from its stored deficit the first time it competes in this
            // pass. If A (deficit 0, weight 2) meets B (deficit 1, weight 1), both reach 2 with a
            // round total of 3; if A wins it drops to -1 and B leads the next round.
            for (candidate in candidates) {
                val kindCredit = policy.engine.deficitWeights.forClass(
                    classOf(candidate.job, candidate.chapter))
                creditSelected[candidate.job.key] =
                    (creditSelected[candidate.job.key] ?: candidate.job.deficit) + kindCredit
                creditSum += kindCredit
            }
            // Because maxWith picks the largest, the descending comparators make the older
            // lastServedAt and then the lower seriesId win a tie.
            val won = candidates.maxWithOrNull(
                compareBy<ResolveCandidate> { creditSelected[it.job.key] ?: 0.0 }
                    .thenByDescending { it.job.lastServedAt }
                    .thenByDescending { it.job.seriesId },
            ) ?: break
            creditSelected[won.job.key] = (creditSelected[won.job.key] ?: 0.0) - creditSum
            for (candidate in candidates) {
                // The map keeps every job that has competed so far in this pass, and each granted
                // Resolve gets its own copy, so later grants carry newer credits.
                grantDeficits[candidate.job.key] = creditSelected[candidate.job.key] ?: 0.0
            }
            actions += won.action.copy(deficits = HashMap(grantDeficits))
            resolvedNow += won.chapter.key
            currentlyActive[won.job.key] = (currentlyActive[won.job.key] ?: 0) + 1
            activeChapters += 1
            remaining -= 1
        }
    }

    /**
     * A chapter passes when its own class is allowed or, failing that, when its job's class is.
     */
    private fun classOk(j: JobRow, c: ChapterRow, input: PlannerInput): Boolean {
        val kind = classOf(j, c)
        if (kind in input.allowedClasses) return true
        // the job's own class also admits its chapters
        return j.jobClass in input.allowedClasses
    }

    private fun resolveAction(c: ChapterRow, choice: SourceChoice, hedge: List<String>) =
        PlannerAction.Resolve(c.key, choice, hedgeCandidates = hedge, purpose = ResolvePurpose.Primary,
            deficits = emptyMap())

    /**
     * Known releases merge the chapter's known releases, its alternatives, the releases of live
     * attempts and the existing resolved release when both id and source are set; duplicates and
     * excluded releases are dropped, and the existing copy's source exclusions join the chapter's.
     */
    fun sourceContext(input: PlannerInput, job: JobRow, chapter: ChapterRow): SeriesSourceContext = SeriesSourceContext(
        owner = job.owner,
        seriesId = job.seriesId,
        chapterId = chapter.chapterId,
        lane = laneOf(job, chapter),
        mode = input.sourceMode,
        knownReleases = (chapter.knownReleases + chapter.alternatives +
            input.state.liveAttempts(chapter.key).map { it.release } +
            listOfNotNull(chapter.existing?.let {
                val id = it.resolvedChapterId
                val src = it.resolvedSource
                if (id != null && src != null) ReleaseRef(id, src) else null
            })).distinct().filter { it.chapterId !in chapter.excludedReleases },
        serverOrder = serverOrder(input, job.key),
        primarySource = job.primarySource,
        excludedReleases = chapter.excludedReleases,
        excludedSources = chapter.excludedSources + (chapter.existing?.sourceExclusions ?: emptyList()),
        estPages = chapter.estPages,
    )

    /**
     * Order follows insertion: server-ranked sources first, then alternative sources, then sources
     * of known releases. Duplicates collapse, and excluded sources and the chosen one are removed.
     */
    private fun hedgeCandidates(
        input: PlannerInput, j: JobRow, c: ChapterRow, chosen: String?,
    ): List<String> {
        val out = LinkedHashSet<String>()
        out += serverOrder(input, j.key)
        c.alternatives.forEach { out += it.source }
        c.knownReleases.forEach { out += it.source }
        out -= c.excludedSources
        if (chosen != null) out -= chosen
        return out.toList()
    }

    // ============ dispatch ============

    private fun planDispatch(input: PlannerInput, runnable: List<JobRow>, actions: MutableList<PlannerAction>) {
        val jobs = runnable.associateBy { it.key }
        // Attempts queued for Commit in this tick receive no pages.
        val commitSet = actions.filterIsInstance<PlannerAction.Commit>().map { it.attemptId }.toSet()
        data class Candidate(val attempt: AttemptRow, val job: JobRow, val chapter: ChapterRow, val pending: List<Int>)
        val cands = ArrayList<Candidate>()
        for (a in input.state.attempts.values) {
            if (a.state != AttemptState.ACTIVE || a.attemptId in commitSet) continue
            // attempts due for a re-resolve wait for it
            if (a.attemptId in input.reResolveDue) continue
            val j = jobs[SeriesKey(a.owner, a.seriesId)] ?: continue
            val c = input.state.chapter(a.chapterKey) ?: continue
            if (c.state != ChapterState.READY && c.state != ChapterState.TRANSFERRING) continue
            // a same-release re-resolve in flight for this attempt holds its dispatch
            if ((input.flight.resolves[c.key]?.purpose as? ResolvePurpose.Same)?.attemptId == a.attemptId) continue
            if (!classOk(j, c, input)) continue

            val inflight = input.flight.pagesOf(a.attemptId).toSet()
            // Pending means PENDING and not already in flight, kept in the order state.pages
            // returns.
            val pending = input.state.pages(a.attemptId)
                .filter { it.state == PageState.PENDING && it.idx !in inflight }
                .map { it.idx }
            if (pending.isEmpty()) continue
            cands += Candidate(a, j, c, pending)
        }
        // With equal lanes, an attempt with 3 pending and 2 in flight (5 left) goes before one
        // with 8 left.
        cands.sortWith(compareBy(
            // interactive before background when the limiter is scarce
            { laneOf(it.job, it.chapter).ordinal },
            // chapters with the least remaining work first
            { it.pending.size + input.flight.pagesOf(it.attempt.attemptId).size },
            { it.chapter.ord },
            // stable final ties keep the pass independent of arrival order
            { it.job.seriesId },
            { it.chapter.chapterId },
        ))

        // Family counts carry across candidates, so earlier-sorted attempts use up the family's
        // room first.
        val familyInflight = HashMap<String, Int>()
        for (cand in cands) {
            val fam = cand.attempt.family
            // each family may hold twice its ceiling in pages in flight
            val familyCap = input.families.ceiling(fam) * 2
            // With a ceiling of 4 the cap is 8; with 5 pages already in flight the first candidate
            // gets 3 pages and later ones of that family get none in this pass.
            var inflight = familyInflight[fam] ?: input.flight.pagesInFamily(fam)
            val grant = cand.pending.filter {
                if (inflight < familyCap) { inflight++; true } else false
            }
            familyInflight[fam] = inflight
            if (grant.isNotEmpty()) {
                actions += PlannerAction.DispatchPages(cand.attempt.attemptId, grant)
            }
        }
    }

    // ============ stopping decisions ============

    fun idleOutcome(input: PlannerInput): RunOutcome {
        // No active owner means waiting on the app; no active job of the owner with work left
        // means drained, before pause or block reasons are looked at.
        val owner = input.state.activeOwner
            ?: return RunOutcome(RunOutcome.Kind.WAITING_APP, false, null)
        val actives = input.state.jobs.values
            .filter { it.owner == owner && it.state == JobState.ACTIVE && hasWork(it, input) }
        if (actives.isEmpty()) return RunOutcome(RunOutcome.Kind.DRAINED, false, null)
        val blocks = actives.map { block(it, input) }
        if (input.state.meta["paused_all"] != null) {
            return RunOutcome(RunOutcome.Kind.PAUSED_USER, false, null)
        }
        // classifier-denied work is a policy outcome, not a reason to promise
        // Wi-Fi or auth
        if (blocks.all { it == JobBlock.CLASS_NOT_ALLOWED }) {
            return RunOutcome(RunOutcome.Kind.DRAINED, false, null)
        }
        // Any job blocked by the missing network makes the whole run wait for network, ahead of
        // user pauses and storage.
        if (blocks.contains(JobBlock.NO_NETWORK)) {
            return RunOutcome(RunOutcome.Kind.WAITING_NETWORK, true, null)
        }
        // only unblocked jobs count as running
        val running = actives.filterIndexed { i, _ -> blocks[i] == JobBlock.NONE }
        // next moment a parked row opens
        val nextOpen = running.mapNotNull { nextWorkAt(it, input) }.minOrNull()
        // Auth stops the run only when an unblocked job needs a manifest or has PENDING or PARKED
        // rows due now.
        if (running.isNotEmpty() && !input.authUsable(owner) &&
            running.any { needsAuthNow(it, input) }) {
            return RunOutcome(RunOutcome.Kind.WAITING_APP, false, null)
        }
        // The earliest future due time among unblocked jobs becomes the wake time.
        if (nextOpen != null) {
            return RunOutcome(RunOutcome.Kind.WAITING_RETRY, true, nextOpen)
        }
        if (running.isNotEmpty()) {
            // outstanding work but no known retry time; recheck later rather than stopping
            return RunOutcome(RunOutcome.Kind.WAITING_RETRY, true, input.nowMs + input.policy.disk.recheckMs)
        }
        // Reached only when no job is unblocked; Wi-Fi waits take precedence over storage pauses,
        // and storage pauses over user pauses.
        if (blocks.contains(JobBlock.WAITING_WIFI)) {
            return RunOutcome(RunOutcome.Kind.WAITING_NETWORK, true, null)
        }
        if (blocks.contains(JobBlock.PAUSED_STORAGE)) {
            return RunOutcome(RunOutcome.Kind.PAUSED_STORAGE, false,
                input.nowMs + input.policy.disk.recheckMs)
        }
        if (blocks.contains(JobBlock.PAUSED_USER) || blocks.contains(JobBlock.STOPPED_BY_USER)) {
            return RunOutcome(RunOutcome.Kind.PAUSED_USER, false, null)
        }
        return RunOutcome(RunOutcome.Kind.DRAINED, false, null)
    }

    /** Describes active, unblocked jobs that have work but wait on no clock. */
    fun stuckWork(input: PlannerInput): List<String> {
        // Each line reads "series <id> manifest=<bool> cover=<state> [<chapterId>:<wire>, ...]"
        // and lists only unfinished rows.
        val owner = input.state.activeOwner ?: return emptyList()
        return input.state.jobs.values
            .filter { it.owner == owner && it.state == JobState.ACTIVE && hasWork(it, input) &&
                block(it, input) == JobBlock.NONE && nextWorkAt(it, input) == null }
            .map { j ->
                "series ${j.seriesId} manifest=${needsManifest(j)} cover=${j.coverState} " +
                "[${input.state.chapters(j.key).filter { it.state.unfinished }
                    .joinToString { "${it.chapterId}:${it.state.wire}" }}]"
            }
    }

    fun hasWork(job: JobRow, input: PlannerInput): Boolean {
        // A pending cover or a due manifest counts as work even when every chapter is finished.
        if (needsManifest(job) || job.coverState == "pending") return true
        return input.state.chapters(job.key).any { it.state.unfinished }
    }

    /** Whether the job needs a manifest or has pending or parked rows due now. */
    private fun needsAuthNow(j: JobRow, input: PlannerInput): Boolean {
        // Unlike resolvable, rows without a backoff time count as due, and AWAITING_SOURCE rows
        // are not considered.
        if (needsManifest(j)) return true
        return input.state.chapters(j.key).any {
            (it.state == ChapterState.PENDING || it.state == ChapterState.PARKED) &&
                (it.nextAttemptAt ?: 0L) <= input.nowMs
        }
    }

    /** Earliest future moment the job's manifest retry or one of its unfinished
     *  rows becomes due, or null if the job is not waiting on a clock. */
    fun nextWorkAt(job: JobRow, input: PlannerInput): Long? {
        // Null and past times are ignored: with nowMs 1000 and times 900, 1500 and 1200 the result
        // is 1200. The manifest retry is considered only while a manifest is needed.
        var best: Long? = null
        fun consider(t: Long?) {
            val current = best
            if (t != null && t > input.nowMs && (current == null || t < current)) best = t
        }
        if (needsManifest(job)) consider(input.manifestRetryAt[job.key])
        for (c in input.state.chapters(job.key)) if (c.state.unfinished) consider(c.nextAttemptAt)
        return best
    }

    /**
     * Pairs a job with its first resolvable chapter and the prepared Resolve, whose deficits stay
     * empty until the candidate wins a round.
     */
    private class ResolveCandidate(
        val job: JobRow,
        val chapter: ChapterRow,
        val action: PlannerAction.Resolve,
    )
}
