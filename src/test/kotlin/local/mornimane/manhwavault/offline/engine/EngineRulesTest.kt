/*
 * Checks each engine rule against an EngineRig, mostly through the rig helper. Results are read
 * back from the commit journal, store records, snapshots, router logs and the state-thread tables.
 * Some tests steer timing with FakeRouter's holdFrom and release. Two build rigs by hand so an
 * EngineCheckpoints hook can cancel or crash at a named step. The recovery test shares one store
 * and root between two rigs, so the second starts from what the first left.
 */
package local.mornimane.manhwavault.offline.engine

import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import local.mornimane.manhwavault.offline.contracts.ApiResult
import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.HostKind
import local.mornimane.manhwavault.offline.contracts.MiniJson
import local.mornimane.manhwavault.offline.contracts.NetworkKind
import local.mornimane.manhwavault.offline.contracts.OfflineLayout
import local.mornimane.manhwavault.offline.contracts.RunOutcome
import local.mornimane.manhwavault.offline.contracts.SubmitRejectReason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the engine's jobs rest on: intake, planning, failure handling, commits and recovery. */
class EngineRulesTest {

    @Test
    fun ownerRootsAcceptTheLegacyRootOnlyForTheLegacyOwner() {
        val filesDir = Files.createTempDirectory("roots").toFile()
        val roots = OwnerRootValidator(filesDir)
        val legacy = OfflineLayout.legacyOwnerRoot(filesDir)
        val user = OfflineLayout.userOwnerRoot(filesDir, OWNER)
        // The legacy root resolves only for LEGACY_OWNER with the legacy flag set. The user root
        // is accepted as a plain path and returned canonical. A directory below the owner root is
        // refused.
        assertEquals(legacy.canonicalPath, roots.resolve(OfflineLayout.LEGACY_OWNER, EngineUris.toUri(legacy), true)?.path)
        assertNull(roots.resolve(OWNER, EngineUris.toUri(legacy), true))
        assertNull(roots.resolve(OfflineLayout.LEGACY_OWNER, EngineUris.toUri(legacy), false))
        assertEquals(user.canonicalPath, roots.resolve(OWNER, user.path, false)?.path)
        assertNull(roots.resolve(OWNER, EngineUris.toUri(File(user, "7")), false))
        filesDir.deleteRecursively()
    }

    @Test
    fun submitJobsRejectsEachSpecByItsReason() = rig {
        // Accepting series 7 at generation 2 sets the generation the next batch is judged against.
        engine.setOwner(OWNER)
        assertEquals(listOf(7L), engine.submitJobs(listOf(spec(7, generation = 2))).accepted)
        // One spec per reason: an older generation for 7, another owner, a root under another
        // owner's directory, and schema 2. Rejections come back in submission order, and the
        // series id is still read from the schema-2 spec.
        val result = engine.submitJobs(listOf(
            spec(7, generation = 1),
            spec(8, owner = "reader2"),
            spec(9, root = File(ownerRoot.parentFile, "reader2")),
            MiniJson.parse("""{"schema":2,"seriesId":10}"""),
        ))
        assertEquals(
            listOf(
                7L to SubmitRejectReason.STALE_GENERATION, 8L to SubmitRejectReason.OWNER_MISMATCH,
                9L to SubmitRejectReason.INVALID_ROOT, 10L to SubmitRejectReason.INVALID_SPEC,
            ),
            result.rejected,
        )
    }

    @Test
    fun repairMovesTheRedownloadedPagesOntoTheirFiles() = rig {
        // Seeds a 6-byte broken file; repairOf asks for page index 1 of chapter 11 to be written
        // into exactly this file.
        val target = File(seriesDir(7), "11/r-1011-0badc0de/0002.png").apply { parentFile.mkdirs(); writeText("broken") }
        engine.setOwner(OWNER)
        engine.submitJobs(listOf(spec(7, jobClass = "repair", extra = repairOf(11, target))))
        assertEquals(RunOutcome.Kind.DRAINED, download().kind)

        // The file now holds a full page, and only the index-1 URL was fetched. localBytesDelta is
        // 600 minus the 6 bytes of broken, that is 594.
        assertEquals(FakeRouter.PAGE_BYTES.toLong(), target.length())
        assertEquals(listOf("https://img.test/11/1.png"), router.fetched)
        val repaired = commits().single { it["kind"].str() == "repaired" }
        assertEquals(listOf(1L), repaired["pageIndexes"].list().map { it.long() })
        assertEquals(FakeRouter.PAGE_BYTES - 6L, repaired["localBytesDelta"].long())
        // The staging directory is empty or absent after the pages are moved onto their files.
        assertTrue(File(seriesDir(7), ".staging").list().isNullOrEmpty())
    }

    @Test
    fun aRepairCancelledWhileItsPagesMoveIsNotCommitted() {
        lateinit var rig: EngineRig
        // Fires on the engine's path right after the repaired pages are renamed and cancels
        // chapter 11 there. lateinit lets the hook reach the rig assigned just below.
        val cancelMidway = EngineCheckpoints { if (it == "repair.after-rename") runBlocking { rig.engine.cancelChapter(OWNER, 7, 11) } }
        EngineRig(checkpoints = cancelMidway).use {
            rig = it
            runBlocking {
                val target = File(it.seriesDir(7), "11/r-1011-0badc0de/0002.png").apply { parentFile.mkdirs(); writeText("broken") }
                it.engine.setOwner(OWNER)
                it.engine.submitJobs(listOf(it.spec(7, jobClass = "repair", extra = repairOf(11, target))))
                it.download()
                // Cancelling after the rename still stops the repaired commit; the chapter ends
                // SKIPPED and its only attempt CANCELLED.
                assertTrue(it.commits().none { c -> c["kind"].str() == "repaired" })
                assertEquals(listOf(ChapterState.SKIPPED), it.onState { it.chapterStates() })
                assertEquals(listOf(AttemptState.CANCELLED), it.store.read { r -> r.attempts().map { a -> a.state } })
            }
        }
    }

    @Test
    fun eachChapterOfAJobTakesItsOwnResolveSlot() = rig {
        engine.setOwner(OWNER)
        // Joins two repair entries into one array. The first loses its closing bracket, and the
        // second's opening ,"repair":[ becomes a comma, giving entries for chapters 11 and 12.
        val extra = repairOf(11, File(seriesDir(7), "11/a.png")).removeSuffix("]") + repairOf(12, File(seriesDir(7), "12/a.png"))
            .replaceFirst(""","repair":[""", ",")
        engine.submitJobs(listOf(spec(7, jobClass = "repair", extra = extra)))
        // Runs the planner once on the state thread and expects a separate Resolve action per
        // chapter, 11 before 12.
        val resolves = onState { Planner.plan(plannerInput()) }.filterIsInstance<PlannerAction.Resolve>()
        assertEquals(listOf(11L, 12L), resolves.map { it.chapter.chapterId })
    }

    @Test
    fun hedgeAdviceAndCancellationUseTheAttemptsRouterKey() = rig {
        // Every page with a numeric stem above 0 waits for release, which keeps the attempt in
        // flight while hedge advice is asked.
        router.holdFrom = 0
        engine.setOwner(OWNER)
        engine.submitJobs(listOf(spec(7)))
        val lease = engine.acquireLease(HostKind.FOREGROUND, null)
        coroutineScope {
            val run = async { engine.runUntilIdle(lease) }
            until { router.hedgeViews.isNotEmpty() }
            val view = router.hedgeViews.first()
            // The key the router saw must equal what core.attemptKey derives from its part before
            // the first dot.
            assertEquals(onState { core.attemptKey(view.attemptKey.substringBefore('.')) }, view.attemptKey)
            // Releases are numbered chapter id + 1000, so subtracting 1000 gives back the chapter
            // to cancel.
            engine.cancelChapter(OWNER, 7, view.release.chapterId - 1000)
            assertTrue(view.attemptKey in router.cancelled)
            // Completing release unblocks the held fetches so the run can drain.
            router.release.complete(Unit)
            assertEquals(RunOutcome.Kind.DRAINED, run.await().kind)
        }
        lease.close()
    }

    @Test
    fun aFailingPageParksTheChapterUntilItsRetryTime() = rig {
        // Every page fails as HOST_TRANSIENT, so both chapters park and the run ends waiting for a
        // retry.
        router.pageFailure = ErrorClass.HOST_TRANSIENT
        engine.setOwner(OWNER)
        engine.submitJobs(listOf(spec(7)))
        assertEquals(RunOutcome.Kind.WAITING_RETRY, download().kind)
        assertEquals(listOf(ChapterState.PARKED, ChapterState.PARKED), onState { chapterStates() })
        // Diagnostics arrive from another thread, so the list is polled rather than checked once.
        until { api.diagnostics.isNotEmpty() }
        assertEquals("engine" to ErrorClass.HOST_TRANSIENT, api.diagnostics.first().let { it.stage to it.errorClass })

        router.pageFailure = null
        // Moving the clock one second past the first park delay makes both parked chapters due
        // again.
        clock.shift += core.policy.transfer.parkDelaysMs.first() + 1_000
        assertEquals(RunOutcome.Kind.DRAINED, download().kind)
        assertEquals(2, commits().count { it["kind"].str() == "chapter" })
        // Each run resolves both chapters once, so two runs give 11 and 12 twice each.
        assertEquals(listOf(11L, 11L, 12L, 12L), router.resolved.sorted())
    }

    @Test
    fun chaptersWithoutASourceAreJournaledAndCounted() = rig {
        // Every resolve fails with AWAITING_SOURCE. Each chapter then gets an awaiting-source
        // journal entry, the snapshot counts 2, and the job stays ACTIVE.
        router.resolveFailure = ApiResult.Failed(ErrorClass.AWAITING_SOURCE, 404, "no-source", null, "no source")
        engine.setOwner(OWNER)
        engine.submitJobs(listOf(spec(7)))
        assertEquals(RunOutcome.Kind.WAITING_RETRY, download().kind)

        val awaiting = commits().filter { it["kind"].str() == "awaiting-source" }
        // Sorted because the two chapters may be journaled in either order.
        assertEquals(listOf(11L, 12L), awaiting.map { it["chapterId"].long() }.sortedBy { it })
        assertEquals(2L, seriesSnapshot(7)["awaitingSourceChapters"].long())
        assertEquals(JobState.ACTIVE, store.read { it.job(OWNER, 7) }?.state)
    }

    @Test
    fun aShortStagedPageIsFetchedAgainBeforeTheCommit() = rig {
        // One page is written 599 bytes. Two chapters of 3 pages plus one refetch give the 7
        // fetches, and every committed file ends at full length.
        router.shortWrites = 1
        engine.setOwner(OWNER)
        engine.submitJobs(listOf(spec(7)))
        assertEquals(RunOutcome.Kind.DRAINED, download().kind)
        assertEquals(7, router.fetched.size)
        val pages = commits().filter { it["kind"].str() == "chapter" }.flatMap { it["localPages"].list() }
        assertTrue(pages.all { EngineUris.toFile(it.str()!!)!!.length() == FakeRouter.PAGE_BYTES.toLong() })
    }

    @Test
    fun unparsableChapterNumbersSortAfterTheNumberedOnes() {
        // Extra, id 1, has no parsable number, yet must follow id 2 in the result although its
        // date is earlier than id 2's.
        val chapters = listOf(
            ChapterRange.Item(1, "Extra", "2024-01-15"), ChapterRange.Item(2, "2", "2024-02-01"), ChapterRange.Item(3, "1", "2024-01-01"),
        )
        assertEquals(listOf(2L, 1L), ChapterRange.select(chapters, 2, "full", 20).chapterIds)
    }

    @Test
    fun storedPagesReachTheStoreWithoutAnotherWrite() = rig {
        // Holding the later pages keeps the run in flight until the store shows a STORED page in
        // both attempts; only then is release completed.
        router.holdFrom = 1
        engine.setOwner(OWNER)
        engine.submitJobs(listOf(spec(7)))
        val lease = engine.acquireLease(HostKind.FOREGROUND, null)
        coroutineScope {
            val run = async { engine.runUntilIdle(lease) }
            until { store.read { r -> r.attempts().count { a -> r.pages(a.attemptId).any { it.state == PageState.STORED } } == 2 } }
            router.release.complete(Unit)
            run.await()
        }
        lease.close()
    }

    @Test
    fun runsWaitForAuthAndTheRightNetwork() = rig {
        engine.setOwner(OWNER)
        engine.submitJobs(listOf(spec(7, network = "unmetered")))
        // With auth mode none the run waits for the app. With auth back, a metered network against
        // a spec asking for unmetered gives WAITING_NETWORK and snapshot state waiting-wifi.
        // Neither run commits anything.
        api.authMode = "none"
        assertEquals(RunOutcome.Kind.WAITING_APP, download().kind)
        api.authMode = "token"
        conditions.conditions.value = conditions.conditions.value.copy(network = NetworkKind.METERED)
        assertEquals(RunOutcome.Kind.WAITING_NETWORK, download().kind)
        assertEquals("waiting-wifi", seriesSnapshot(7)["state"].str())
        assertTrue(commits().isEmpty())
    }

    @Test
    fun aFullDiskPausesForStorageUntilSpaceReturns() = rig {
        // Lowering free space to 1 GiB pauses the job for storage under the default policy.
        disk.available = 1L shl 30
        engine.setOwner(OWNER)
        engine.submitJobs(listOf(spec(7)))
        assertEquals(RunOutcome.Kind.PAUSED_STORAGE, download().kind)
        assertEquals(PauseReason.STORAGE, store.read { it.job(OWNER, 7) }?.pausedReason)
        // The event is emitted and collected on other threads, so it is polled for.
        until { EngineEvent.State(OWNER, "paused-storage", "disk-full") in events }
        // Resuming while space is still short leaves the storage pause in place; only a resume
        // after space returns clears pausedReason.
        engine.resume(OWNER, null)
        assertEquals(PauseReason.STORAGE, store.read { it.job(OWNER, 7) }?.pausedReason)

        disk.available = 100L shl 30
        engine.resume(OWNER, null)
        assertNull(store.read { it.job(OWNER, 7) }?.pausedReason)
    }

    @Test
    fun recoveryFinishesACommitInterruptedAfterTheRename() {
        val store = InMemoryEngineStore()
        val root = Files.createTempDirectory("engine").toFile()
        // The first rig shares store and root with the second and throws at commit.after-rename,
        // so its run ends STOPPED with the chapter renamed but not journaled. ownsRoot false keeps
        // root on disk for the second rig.
        val crash = EngineCheckpoints { if (it == "commit.after-rename") throw IOException("process died") }
        EngineRig(store, root, crash, ownsRoot = false).use { rig ->
            runBlocking {
                rig.engine.setOwner(OWNER)
                rig.engine.submitJobs(listOf(rig.spec(7)))
                assertEquals(RunOutcome.Kind.STOPPED, rig.download().kind)
            }
        }
        // An extra staging directory named with 32 f's, made after the crash; it must be gone once
        // the second rig is ready.
        val orphan = File(root, "files/manhwavault-offline/users/$OWNER/7/.staging/${"f".repeat(32)}").apply { mkdirs() }
        // A second live attempt of the renamed chapter, which the finished commit supersedes.
        val renamed = store.read { attempts() }.single { !File(it.stagingPath).exists() }
        val rivalStaging = File(File(renamed.stagingPath).parentFile, "b".repeat(32)).apply { mkdirs() }
        // Stores a copy of that attempt under the rival directory's name with one page done.
        store.transaction { putAttempt(renamed.copy(attemptId = rivalStaging.name, stagingPath = rivalStaging.path, pagesDone = 1)) }
        EngineRig(store, root).use { rig ->
            runBlocking {
                // After awaitReady, the interrupted commit is journaled exactly once, the extra
                // directory is gone and the rival attempt is LOST. A further run commits the other
                // chapter, for 2 chapter commits in total.
                rig.engine.awaitReady()
                assertEquals(1, rig.commits().count { it["kind"].str() == "chapter" })
                assertFalse(orphan.exists())
                assertEquals(AttemptState.LOST, store.read { attempts().single { it.attemptId == rivalStaging.name }.state })
                assertEquals(RunOutcome.Kind.DRAINED, rig.download().kind)
                assertEquals(2, rig.commits().count { it["kind"].str() == "chapter" })
            }
        }
    }

    /**
     * Builds the repair field, with a leading comma, for spec's extra: page index 1 of the
     * chapter, written to target's URI, from the router's release. Chapter 11, for example, gives
     * release 1011 from src-a.
     */
    private fun repairOf(chapterId: Long, target: File): String {
        val release = releaseOf(chapterId)
        return ""","repair":[{"chapterId":$chapterId,"pageIndexes":[1],"fileUris":["${EngineUris.toUri(target)}"],""" +
            """"release":{"chapterId":${release.chapterId},"source":"${release.source}"}}]"""
    }

    /**
     * Reads core.state directly, so callers wrap it in onState.
     */
    private fun EngineRig.chapterStates() = core.state.chapters(SeriesKey(OWNER, 7)).map { it.state }

    /**
     * Assembles a PlannerInput from the live core at the current clock time, allowing every lease
     * class, refreshing disk figures first and passing false for both flags. Call it on the state
     * thread.
     */
    private fun EngineRig.plannerInput() = PlannerInput(
        clock.nowMs(), core.policy, core.state, core.flight, conditions.conditions.value, LeaseManager.ALL_CLASSES,
        core.sourceMode(), { core.authUsable(it) }, router, core.families, core.stats, core.disk.also { it.refresh() },
        core.meter.ewmaPageBytes.toLong(), core.reResolveDue, core.manifestRetryAt, false, false, core::attemptKey,
    )
}
