/*
 * Exercises SqliteEngineStore on a database file in a temporary folder. Rows are written inside
 * transaction blocks and read back with read. The fixture rows set nullables, sets, maps and
 * nested records to non-default values, so equal rows after a reopen show each field surviving
 * storage. The tests also pin down row order, removal of pages with their attempt, meta deletion
 * by null, nested transactions joining the outer one, and the rules for commit seq, ack and prune.
 */
package local.mornimane.manhwavault.offline.engine

import java.io.File
import local.mornimane.manhwavault.offline.contracts.CommitKind
import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.JobClass
import local.mornimane.manhwavault.offline.contracts.JobNetwork
import local.mornimane.manhwavault.offline.contracts.PageDim
import local.mornimane.manhwavault.offline.contracts.ReleaseRef
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SqliteEngineStoreTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The database sits in a subfolder that does not exist yet, so open has to create it.
     */
    private fun open() = SqliteEngineStore.open(File(tmp.root, "manhwavault-offline/engine.db"))

    /**
     * Only the series id varies, so the two jobs differ in key alone and order tests can tell them
     * apart.
     */
    private fun job(seriesId: Long) = JobRow(
        "alice", seriesId, 3, JobClass.MANUAL, "full", 11L, JobNetwork.UNMETERED, JobState.ACTIVE,
        PauseReason.STOPPED_BY_USER, "Title", "/files/users/alice", false, "https://cover", mapOf("Referer" to "r"),
        "mangadex", 1.5, 7L, null, 100L, 200L, setOf(1L, 2L), setOf(5L), "2024-01-01T00:00:00Z", "pending", null,
        true, null,
    )

    private val chapter = ChapterRow(
        "alice", 1, 42, 3, 0, "k42", 20, listOf(ReleaseRef(42, "mangadex")), listOf(ReleaseRef(43, "comick")),
        setOf(44L), setOf("bad"), ChapterState.AWAITING_SOURCE, 900L, 1, 2, 300L, ErrorClass.STALL, "slow",
        ExistingChapter("mangadex", 42L, listOf("file:///a", ""), listOf("x")),
        RepairChapter(listOf(0, 2), listOf("file:///p0", "file:///p2"), ReleaseRef(42, "mangadex")), "att",
        listOf("file:///c0"), 400L, 1, 2, setOf(45L), true,
    )

    private val attempt = AttemptRow(
        "att", "alice", 1, 42, AttemptRole.HEDGE, ReleaseRef(43, "comick"), "fam", 2,
        listOf("https://p/0", "https://p/1"), mapOf("Referer" to "y"), listOf(null, PageDim(800, 1100)),
        5000L, 4000L, "/staging/att", AttemptState.PAUSED, 1, 12345L, 4000L, 4100L, 4200L, 3, "peer", true, "planner",
    )

    /**
     * Owner, ackedAt and deletesDone vary so the ack and prune paths see different rows.
     */
    private fun commit(seq: Long, owner: String = "alice", ackedAt: Long? = null, deletesDone: Boolean = false) =
        CommitRow(seq, owner, 1, 3, CommitKind.CHAPTER, "{\"chapterId\":42}", listOf("file:///old"), 10L, ackedAt, deletesDone, 42L)

    @Test
    fun storesEveryRowAndKeepsItAcrossReopen() {
        val pages = listOf(
            PageRow("att", 1, PageState.PENDING, null, 0, 0, 0, 2),
            PageRow("att", 0, PageState.STORED, "0000.jpg", 5000, 800, 1200, 1),
        )
        val sub = SubscriptionRow("alice", 2, 1, true, false, "sample", null, setOf(9L), "/files", true, "T2", 77L)
        val source = SeriesSourceRow("alice", 1, "mangadex", 0, 55L, 3, 1)
        // Shares job(2)'s key, so putJob overwrites that row instead of adding one.
        val done = job(2).copy(state = JobState.DONE, onlyChapterIds = null)
        val store = open()
        store.transaction { tx ->
            tx.setMeta("active_owner", "alice")
            tx.putJob(job(2))
            tx.putJob(job(1))
            tx.putChapter(chapter)
            tx.putAttempt(attempt)
            tx.putPages(pages)
            tx.putTombstone(TombstoneRow("alice", 9, 4))
            tx.putSubscription(sub)
            tx.putSeriesSource(source)
            tx.insertCommit(commit(1))
            // An update keeps the row in its place.
            tx.putJob(done)
        }
        store.close()
        open().use { reopened ->
            reopened.read { r ->
                assertEquals("alice", r.meta("active_owner"))
                // Series 2 still comes first although it was rewritten last, so jobs() keeps the
                // first insertion order.
                assertEquals(listOf(done, job(1)), r.jobs())
                assertEquals(listOf(chapter), r.chapters("alice", 1))
                assertEquals(listOf(attempt), r.attempts())
                // Pages come back ordered by index, the reverse of the order written.
                assertEquals(pages.reversed(), r.pages("att"))
                // tombstone returns the stored generation, 4.
                assertEquals(4L, r.tombstone("alice", 9))
                assertEquals(listOf(sub), r.subscriptions("alice"))
                assertEquals(listOf(source), r.seriesSources("alice", 1))
                assertEquals(listOf(commit(1)), r.commitsAfter("alice", 0, 10))
            }
            // Deleting an attempt takes its pages along; a null meta value deletes the key.
            reopened.transaction { tx ->
                tx.deleteAttempt("att")
                // Writing null deletes the key rather than storing an empty value.
                tx.setMeta("active_owner", null)
            }
            reopened.read { r ->
                assertEquals(emptyList<PageRow>(), r.pages("att"))
                assertNull(r.meta("active_owner"))
            }
        }
    }

    @Test
    fun nestedTransactionsJoinTheOuterOne() {
        open().use { store ->
            // A throw escaping the outermost call undoes the nested writes too; a read inside sees them.
            assertThrows(IllegalStateException::class.java) {
                store.transaction { tx ->
                    tx.putJob(job(1))
                    // The nested call joins the outer transaction.
                    store.transaction { it.putJob(job(2)) }
                    // A read inside the transaction sees both writes before they commit.
                    assertEquals(2, store.read { it.jobs().size })
                    error("boom")
                }
            }
            assertEquals(emptyList<JobRow>(), store.read { it.jobs() })
            // A nested throw caught by the outer block rolls nothing back on its own.
            store.transaction { tx ->
                runCatching { store.transaction { it.putJob(job(1)); error("inner") } }
                tx.putJob(job(2))
            }
            assertEquals(listOf(job(1), job(2)), store.read { it.jobs() })
        }
    }

    @Test
    fun commitsKeepTheGivenSeq() {
        open().use { store ->
            store.transaction { tx ->
                tx.insertCommit(commit(5))
                tx.insertCommit(commit(7, owner = "bob"))
                tx.insertCommit(commit(9))
            }
            // A seq at or below the highest stored one is refused.
            assertThrows(IllegalArgumentException::class.java) { store.transaction { it.insertCommit(commit(9)) } }
            store.transaction { tx ->
                assertEquals(listOf(5L), tx.ackCommits("alice", 8, 100))
                // Writes back ackedAt and deletesDone for seq 5.
                tx.updateCommit(commit(5, ackedAt = 100, deletesDone = true))
            }
            store.read { r ->
                assertEquals(listOf(commit(9)), r.commitsAfter("alice", 5, 10))
                assertEquals(5L, r.lastAckedSeq("alice"))
                // unackedCommits spans all owners.
                assertEquals(listOf(7L, 9L), r.unackedCommits().map { it.seq })
            }
            // Cutoff 101 prunes one row: seq 5, acked at 100 with its deletes done.
            assertEquals(1, store.transaction { it.pruneAckedCommits(101) })
            assertEquals(listOf(9L), store.read { r -> r.commitsAfter("alice", 0, 10).map { it.seq } })
        }
    }
}
