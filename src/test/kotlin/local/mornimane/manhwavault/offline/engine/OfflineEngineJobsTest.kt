/*
 * These tests each drive one public engine call inside rig, using the engine, store, router, host
 * and event list it exposes. Most tests follow the same path: set an owner, submit series specs,
 * run a download, then check the results. The checks cover store rows, files under the owner root,
 * drained commits and the snapshot JSON. Events and host progress arrive after the call returns,
 * so those checks poll with until.
 */
package local.mornimane.manhwavault.offline.engine

import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import local.mornimane.manhwavault.offline.contracts.ApiResult
import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.HostKind
import local.mornimane.manhwavault.offline.contracts.MiniJson
import local.mornimane.manhwavault.offline.contracts.RunOutcome
import local.mornimane.manhwavault.offline.contracts.SourceMode
import local.mornimane.manhwavault.offline.contracts.SubmitRejectReason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The engine's jobs, one test each, on an engine wired like [OfflineEngineImpl.create]. */
class OfflineEngineJobsTest {

    @Test
    fun setOwnerSwitchesTheOwnerAndSignsOut() = rig {
        // Setting an owner writes the "active_owner" meta key. Clearing it with null removes the
        // key and clears that owner in the router, which router.cleared records.
        engine.setOwner(OWNER)
        assertEquals(OWNER, store.read { it.meta("active_owner") })
        engine.setOwner(null)
        assertNull(store.read { it.meta("active_owner") })
        assertEquals(listOf(OWNER), router.cleared)
        // Both State events are posted asynchronously, so the test waits for them before
        // comparing. It then expects exactly these two, in order, each with the reason
        // "set-owner".
        until { events.filterIsInstance<EngineEvent.State>().size == 2 }
        assertEquals(
            listOf(EngineEvent.State(OWNER, "owner", "set-owner"), EngineEvent.State(OWNER, "signed-out", "set-owner")),
            events,
        )
    }

    @Test
    fun submitJobsDownloadsTheSeriesIntoTheOwnerRoot() = rig {
        engine.setOwner(OWNER)
        // The extra fragment adds a cover URL to the spec, so the download also yields a cover
        // commit.
        val result = engine.submitJobs(listOf(spec(7, extra = ""","cover":{"url":"https://img.test/c.png"}""")))
        assertEquals(listOf(7L), result.accepted)
        assertEquals(RunOutcome.Kind.DRAINED, download().kind)

        val commits = commits()
        val chapters = commits.filter { it["kind"].str() == "chapter" }
        // The spec yields chapters 11 and 12, and the test sorts them, so their commit order does
        // not matter.
        assertEquals(listOf(11L, 12L), chapters.map { it["chapterId"].long() }.sortedBy { it })
        for (chapter in chapters) {
            // Every chapter must have three local pages. Each must be a full FakeRouter.PAGE_BYTES
            // file under series 7's directory.
            val pages = chapter["localPages"].list().map { EngineUris.toFile(it.str()!!)!! }
            assertEquals(3, pages.size)
            assertTrue(pages.all { it.length() == FakeRouter.PAGE_BYTES.toLong() && it.path.startsWith(seriesDir(7).path) })
        }
        val cover = commits.single { it["kind"].str() == "cover" }["coverUri"].str()!!
        assertTrue(EngineUris.toFile(cover)!!.isFile)
        // The manifest commit must be the first in the log, ahead of every chapter and cover
        // commit.
        assertEquals("manifest", commits.first()["kind"].str())
        assertEquals("done", commits.single { it["kind"].str() == "series-state" }["state"].str())
        assertEquals("done", seriesSnapshot(7)["state"].str())
        // File.list returns null for a missing directory, so isNullOrEmpty accepts staging being
        // either absent or empty.
        assertTrue(File(seriesDir(7), ".staging").list().isNullOrEmpty())
        assertTrue(engine.heartbeatAtMs() > 0)
    }

    @Test
    fun pauseHoldsTheSeriesUntilResume() = rig {
        engine.setOwner(OWNER)
        engine.submitJobs(listOf(spec(7)))
        // Pausing before any run makes the next run end PAUSED_USER, with no commit produced.
        engine.pause(OWNER, null)
        assertEquals(RunOutcome.Kind.PAUSED_USER, download().kind)
        assertEquals("paused-user", seriesSnapshot(7)["state"].str())
        assertTrue(commits().isEmpty())

        // After resume, the same spec downloads to done on the next run.
        engine.resume(OWNER, null)
        assertEquals(RunOutcome.Kind.DRAINED, download().kind)
        assertEquals("done", seriesSnapshot(7)["state"].str())
    }

    @Test
    fun cancelSeriesDeletesItsFilesAndTombstonesTheGeneration() = rig {
        engine.setOwner(OWNER)
        engine.submitJobs(listOf(spec(7)))
        download()
        assertTrue(seriesDir(7).isDirectory)

        // Cancelling generation 1 with the final flag true removes the series directory, marks the
        // job CANCELLED and leaves no commits to drain.
        engine.cancelSeries(OWNER, 7, 1, true)
        assertFalse(seriesDir(7).exists())
        assertEquals(JobState.CANCELLED, store.read { it.job(OWNER, 7) }?.state)
        assertTrue(commits().isEmpty())
        // Generation 1 of series 7 is now tombstoned. Series 8 in the same batch is still
        // accepted, so one rejection does not fail the batch.
        val again = engine.submitJobs(listOf(spec(7, generation = 1), spec(8)))
        assertEquals(listOf(7L to SubmitRejectReason.TOMBSTONED), again.rejected)
        assertEquals(listOf(8L), again.accepted)
        // A higher generation passes the tombstone.
        assertEquals(listOf(7L), engine.submitJobs(listOf(spec(7, generation = 2))).accepted)
        download()
        // A cancel of an older generation leaves the newer job's files.
        engine.cancelSeries(OWNER, 7, 1, true)
        assertTrue(seriesDir(7).isDirectory)
    }

    @Test
    fun cancelChapterSkipsItWhileTheRestStays() = rig {
        // Every resolve fails with AWAITING_SOURCE, so after the run the chapters wait for a
        // source instead of downloading.
        router.resolveFailure = ApiResult.Failed(ErrorClass.AWAITING_SOURCE, 404, null, null, "no source")
        engine.setOwner(OWNER)
        engine.submitJobs(listOf(spec(7)))
        download()

        // Cancelling chapter 12 only marks it SKIPPED, and chapter 11 keeps its state. The series
        // total drops from 2 to 1.
        engine.cancelChapter(OWNER, 7, 12)
        val states = onState { core.state.chapters(SeriesKey(OWNER, 7)).map { it.chapterId to it.state } }
        assertEquals(listOf(11L to ChapterState.AWAITING_SOURCE, 12L to ChapterState.SKIPPED), states)
        assertEquals(1L, seriesSnapshot(7)["totalChapters"].long())
    }

    @Test
    fun cancelOwnerCancelsEveryJobAndDropsItsFiles() = rig {
        engine.setOwner(OWNER)
        engine.submitJobs(listOf(spec(7), spec(8)))
        download()

        // With the flag true, both jobs of the owner become CANCELLED, both series directories go,
        // and nothing is left to drain.
        engine.cancelOwner(OWNER, true)
        assertEquals(listOf(JobState.CANCELLED, JobState.CANCELLED), store.read { r -> r.jobs().map { it.state } })
        assertFalse(seriesDir(7).exists() || seriesDir(8).exists())
        assertTrue(commits().isEmpty())
    }

    @Test
    fun updateSubscriptionsKeepsTheValidEntries() = rig {
        engine.setOwner(OWNER)
        // Builds a full subscription entry whose ownerRoot is the given directory as a URI.
        fun sub(seriesId: Long, root: File) = MiniJson.parse(
            """{"seriesId":$seriesId,"generation":1,"favorite":true,"autoUpdate":true,"scope":"full","knownDone":[11],""" +
                """"ownerRoot":"${EngineUris.toUri(root)}","legacyOwnerRoot":false,"seriesTitle":"Series $seriesId"}""",
        )
        // A sibling of the owner root, so entry 8 points outside this owner's storage.
        val foreignRoot = File(ownerRoot.parentFile, "other")
        // Only entry 7 should survive: 8 has a foreign root, and 9 has nothing but seriesId. The
        // bad entries are dropped without failing the call.
        engine.updateSubscriptions(OWNER, listOf(sub(7, ownerRoot), sub(8, foreignRoot), MiniJson.parse("""{"seriesId":9}""")))

        val rows = store.read { it.subscriptions(OWNER) }
        assertEquals(listOf(7L), rows.map { it.seriesId })
        assertEquals(setOf(11L), rows.single().knownDone)
        assertEquals(1, onState { core.state.subscriptions.size })
    }

    @Test
    fun drainAndAckCommitsPageByCursorAndDeleteOrphans() = rig {
        engine.setOwner(OWNER)
        engine.submitJobs(listOf(spec(7)))
        download()
        val all = commits()
        // With cursor 0 and limit 1, the result is the first commit plus that commit's seq as the
        // new cursor.
        val (first, cursor) = engine.drainCommits(OWNER, 0, 1)
        assertEquals(listOf(all.first()), first)
        assertEquals(all.first()["seq"].long(), cursor)
        // Draining from the returned cursor yields all the rest, so paging neither repeats nor
        // skips a commit.
        assertEquals(all.drop(1), commits(cursor))
        val lastSeq = all.last()["seq"].long()!!
        // Draining past the last seq returns an empty page and hands the same cursor back.
        assertEquals(emptyList<Any>() to lastSeq, engine.drainCommits(OWNER, lastSeq, 10))

        // A page file in a release directory that no commit points at.
        val orphan = File(seriesDir(7), "11/r-1-old/0001.png").apply { parentFile.mkdirs(); writeText("old") }
        val committed = EngineUris.toFile(all.first { it["kind"].str() == "chapter" }["localPages"].list().first().str()!!)!!
        // Acking with both URIs deletes only the unreferenced file and keeps the committed page.
        // The cursor becomes the owner's last acked seq.
        engine.ackCommits(OWNER, cursor, listOf(EngineUris.toUri(orphan), EngineUris.toUri(committed)))
        assertFalse(orphan.exists())
        assertTrue(committed.isFile)
        assertEquals(cursor, store.read { it.lastAckedSeq(OWNER) })
    }

    @Test
    fun getSnapshotAndEventsFollowTheDownload() = rig {
        // With holdFrom set, the router waits on release, which keeps the series in downloading
        // while the snapshot is read.
        router.holdFrom = 1
        engine.setOwner(OWNER)
        engine.submitJobs(listOf(spec(7)))
        val lease = engine.acquireLease(HostKind.FOREGROUND, null)
        coroutineScope {
            // runUntilIdle suspends, so it runs in async while the same scope polls the snapshot.
            val run = async { engine.runUntilIdle(lease) }
            until { seriesSnapshot(7)["state"].str() == "downloading" }
            val series = seriesSnapshot(7)
            assertEquals("Series 7", series["seriesTitle"].str())
            assertEquals("1", series["activeChapterLabel"].str())
            assertEquals(listOf(11L, 12L), series["activeChapterIds"].list().map { it.long() })
            assertEquals("foreground", engine.getSnapshot(OWNER)["host"].str())
            // Releasing the router lets the run finish. await rethrows any failure from it.
            router.release.complete(Unit)
            run.await()
        }
        lease.close()
        val lastSeq = commits().last()["seq"].long()!!
        // Host progress, the Commits event carrying the last seq, and the State event for series 7
        // all arrive after the run, so each is polled.
        until { host.progress.any { "\"state\":\"done\"" in it } }
        until { EngineEvent.Commits(OWNER, lastSeq) in events }
        until { EngineEvent.State(OWNER, "done", "series-7") in events }
    }

    @Test
    fun getDiagnosticsCountsStagingJobsAndBytes() = rig {
        engine.setOwner(OWNER)
        engine.submitJobs(listOf(spec(7)))
        download()
        // A staging subdirectory holding one 10-byte .part file, added after the download is
        // complete.
        File(seriesDir(7), ".staging/0123456789abcdef0123456789abcdef/0001.png.part").apply { parentFile.mkdirs(); writeBytes(ByteArray(10)) }

        val diagnostics = engine.getDiagnostics(OWNER)
        assertEquals(1L, diagnostics["stagingDirs"].long())
        assertEquals(1L, diagnostics["partFiles"].long())
        assertEquals(commits().size.toLong(), diagnostics["pendingCommits"].long())
        assertEquals(1L, diagnostics["dbJobs"].long())
        assertEquals(2L, diagnostics["dbChapters"].long())
        assertEquals("drained", diagnostics["lastOutcome"].str())
        assertEquals("token", diagnostics["authMode"].str())
        // Two chapters of three pages give 6 × PAGE_BYTES, and the staged 10 bytes are counted on
        // top.
        assertEquals(6L * FakeRouter.PAGE_BYTES + 10, diagnostics["seriesBytes"]["7"].long())
    }

    @Test
    fun setSourceModeReachesTheRoutersSourceChoice() = rig {
        engine.setOwner(OWNER)
        // The mode is stored as "fastest", and every router context in the next download carries
        // FASTEST.
        engine.setSourceMode(SourceMode.FASTEST)
        assertEquals("fastest", store.read { it.meta("source_mode") })
        engine.submitJobs(listOf(spec(7)))
        download()
        assertEquals(setOf(SourceMode.FASTEST), router.contexts.map { it.mode }.toSet())
    }
}
