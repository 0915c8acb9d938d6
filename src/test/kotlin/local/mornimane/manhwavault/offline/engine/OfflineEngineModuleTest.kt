/*
 * Calls ManhwaVaultOfflineEngine on a React host the way JavaScript does, against the engine
 * instance that create returns. Numbers cross the bridge as doubles and records as maps, so ids go
 * in as 7.0 and come back as doubles. The test runs through setOwner, spec validation, pause,
 * snapshot, drain, diagnostics, source mode with its error code, and subscriptions. It ends with
 * the onEngineState listener. The host is destroyed in finally, even when an assertion fails.
 */
package local.mornimane.manhwavault.offline.engine

import expo.modules.ExpoReactHostFactory
import expo.modules.kotlin.exception.CodedException
import java.util.concurrent.CopyOnWriteArrayList
import local.mornimane.manhwavault.offline.contracts.OfflineLayout
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.SourceMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** `ManhwaVaultOfflineEngine` as JavaScript calls it: the values it takes and the values it gives back. */
@RunWith(RobolectricTestRunner::class)
class OfflineEngineModuleTest {

    @Test
    fun theJavaScriptSurfaceConvertsItsValues() {
        val app = RuntimeEnvironment.getApplication()
        val clock = ShiftClock()
        // The process-wide engine, as the host's runtime creates it (or already has).
        val engine = OfflineEngineImpl.create(
            app, FakeRouter(clock), FakeApi(), FakeConditions(), clock, OfflinePolicy(), FakeHost(),
        ) as OfflineEngineImpl
        val owner = "reader7"
        // Specs and subscriptions must carry this owner's root as a URI under the engine's files
        // directory.
        val root = EngineUris.toUri(OfflineLayout.userOwnerRoot(engine.core.filesDir, owner))
        val host = ExpoReactHostFactory.getDefaultReactHost(app, emptyList())
        val m = "ManhwaVaultOfflineEngine"
        try {
            assertNull(host.call(m, "setOwner", listOf(owner)))
            val spec = mapOf(
                "schema" to 1.0, "owner" to owner, "seriesId" to 7.0, "generation" to 1.0, "jobClass" to "manual",
                "scope" to "full", "network" to "any", "ownerRoot" to root, "legacyOwnerRoot" to false,
                "seriesTitle" to "Series 7", "requestedAt" to "2024-01-01T00:00:00Z", "knownDone" to emptyList<Any>(),
                "existing" to emptyList<Any>(),
            )
            // Entry 8 holds only seriesId, so it is rejected as invalid-spec while the full spec
            // is accepted in the same call.
            assertEquals(
                mapOf("accepted" to listOf(7.0), "rejected" to listOf(mapOf("seriesId" to 8.0, "reason" to "invalid-spec"))),
                host.call(m, "submitJobs", listOf(listOf(spec, mapOf("seriesId" to 8.0)))),
            )
            // Pausing series 7 before any run shows it as paused-user in the snapshot.
            host.call(m, "pause", listOf(owner, 7.0))
            val series = (host.call(m, "getSnapshot", listOf(owner)) as Map<*, *>)["series"] as Map<*, *>
            assertEquals("paused-user", (series["7"] as Map<*, *>)["state"])
            // Nothing has run, so draining from 0 gives an empty list and cursor 0.0.
            assertEquals(listOf(emptyList<Any>(), 0.0), host.call(m, "drainCommits", listOf(owner, 0.0, 100.0)))
            assertEquals(1.0, (host.call(m, "getDiagnostics", listOf(owner)) as Map<*, *>)["dbJobs"])

            host.call(m, "setSourceMode", listOf("fastest"))
            assertEquals(SourceMode.FASTEST, engine.core.sourceMode())
            // An unknown mode name raises a CodedException with code ERR_SOURCE_MODE.
            assertEquals("ERR_SOURCE_MODE", assertThrows(CodedException::class.java) {
                host.call(m, "setSourceMode", listOf("slowest"))
            }.code)
            val sub = mapOf(
                "seriesId" to 7.0, "generation" to 1.0, "favorite" to true, "autoUpdate" to false, "scope" to "full",
                "knownDone" to emptyList<Any>(), "ownerRoot" to root, "legacyOwnerRoot" to false, "seriesTitle" to "Series 7",
            )
            host.call(m, "updateSubscriptions", listOf(owner, listOf(sub)))
            assertEquals(listOf(7L), engine.core.store.read { it.subscriptions(owner) }.map { it.seriesId })

            val states = CopyOnWriteArrayList<Map<String, Any?>?>()
            host.addListener(m, "onEngineState") { states += it }.use {
                // The listener is live once a pause reaches it.
                waitFor { host.call(m, "pause", listOf(owner)); states.isNotEmpty() }
                host.call(m, "setOwner", listOf(null))
                waitFor { states.last()?.get("state") == "signed-out" }
            }
            // The event map holds exactly owner, state and reason.
            assertEquals(mapOf("owner" to owner, "state" to "signed-out", "reason" to "set-owner"), states.last())
        } finally {
            host.destroy()
        }
    }

    /**
     * Checks every 20 ms and fails once 10 seconds pass with the check still false.
     */
    private fun waitFor(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue(System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }
}
