/*
 * Exposes the offline download engine to JavaScript as an Expo module. Each async function finds
 * the engine for the current React context through EngineLocator and passes its arguments on, with
 * EngineJson converting between bridge maps and engine values. Two background loops run in a scope
 * owned by the module. One polls the engine's pre-encoded progress JSON and sends changed frames
 * as onProgress. The other collects the engine's event flow and sends commits and state changes as
 * onCommits and onEngineState. Each loop starts and stops as JS adds or removes listeners, and
 * destroying the module cancels the scope and with it both loops.
 */
package local.mornimane.manhwavault.offline.engine

import android.content.Context
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import local.mornimane.manhwavault.offline.contracts.MiniJson
import local.mornimane.manhwavault.offline.contracts.ProcessSafeScope
import local.mornimane.manhwavault.offline.contracts.SourceMode
import local.mornimane.manhwavault.offline.contracts.wireValueOf
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class OfflineEngineModule : Module() {

    /**
     * Both event loops run in this scope; the handler passed here logs a failure inside them as a
     * warning.
     */
    private val moduleScope = ProcessSafeScope.create(
        "MVEngineModule",
        Dispatchers.Default,
    ) { AndroidEngineLog.warn("engine module event pump failed", it) }

    private var progressJob: Job? = null
    private var eventsJob: Job? = null
    /**
     * Counts observations of onCommits and onEngineState together, because both events share one
     * eventsJob.
     */
    private var observers = 0

    /**
     * Throws ERR_NO_CONTEXT while no React context exists; the loops below catch this so they can
     * skip the engine instead of failing.
     */
    private fun context(): Context =
        appContext.reactContext ?: throw CodedException("ERR_NO_CONTEXT", "React context is not available.", null)

    internal fun engine(): OfflineEngineImpl = EngineLocator.get(context())

    override fun definition() = ModuleDefinition {
        Name("ManhwaVaultOfflineEngine")

        Events("onProgress", "onCommits", "onEngineState")

        OnStartObserving("onProgress") { startProgress() }
        OnStopObserving("onProgress") { stopProgress() }
        OnStartObserving("onCommits") { startEvents() }
        OnStopObserving("onCommits") { stopEvents() }
        OnStartObserving("onEngineState") { startEvents() }
        OnStopObserving("onEngineState") { stopEvents() }

        OnDestroy { moduleScope.cancel() }

        AsyncFunction("setOwner") Coroutine { owner: String? -> engine().setOwner(owner) }
        AsyncFunction("submitJobs") Coroutine { jobs: List<Map<String, Any?>> -> submitEngineJobs(this@OfflineEngineModule, jobs) }
        AsyncFunction("pause") Coroutine { owner: String, seriesId: Long? -> engine().pause(owner, seriesId) }
        AsyncFunction("resume") Coroutine { owner: String, seriesId: Long? -> engine().resume(owner, seriesId) }
        AsyncFunction("cancelSeries") Coroutine { owner: String, seriesId: Long, generation: Long, deleteFiles: Boolean ->
            engine().cancelSeries(owner, seriesId, generation, deleteFiles)
        }
        AsyncFunction("cancelChapter") Coroutine { owner: String, seriesId: Long, chapterId: Long ->
            engine().cancelChapter(owner, seriesId, chapterId)
        }
        AsyncFunction("cancelOwner") Coroutine { owner: String, deleteFiles: Boolean -> engine().cancelOwner(owner, deleteFiles) }
        AsyncFunction("updateSubscriptions") Coroutine { owner: String, subs: List<Map<String, Any?>> ->
            engine().updateSubscriptions(owner, subs.map { EngineJson.fromBridge(it) })
        }
        AsyncFunction("drainCommits") Coroutine { owner: String, afterSeq: Long, limit: Int ->
            engine().drainCommits(owner, afterSeq, limit).let { (commits, cursor) -> listOf(commits.map { EngineJson.toBridge(it) }, cursor.toDouble()) }
        }
        AsyncFunction("ackCommits") Coroutine { owner: String, upToSeq: Long, orphanUris: List<String> ->
            engine().ackCommits(owner, upToSeq, orphanUris)
        }
        AsyncFunction("getSnapshot") Coroutine { owner: String -> EngineJson.toBridge(engine().getSnapshot(owner)) }
        AsyncFunction("getDiagnostics") Coroutine { owner: String -> EngineJson.toBridge(engine().getDiagnostics(owner)) }
        AsyncFunction("setSourceMode") Coroutine { mode: String ->
            engine().setSourceMode(wireValueOf<SourceMode>(mode) ?: throw CodedException("ERR_SOURCE_MODE", "Unknown source mode: $mode", null))
        }
    }

    /** Tail the pre-encoded progress JSON and forward it as the JS-compatible map. */
    private fun startProgress() {
        // Keeps a repeated start from launching a second polling loop.
        if (progressJob?.isActive == true) return
        progressJob = moduleScope.launch {
            var lastEmitted: String? = null
            while (isActive) {
                // Without a context the loop keeps polling rather than ending, so it picks up the
                // engine once the context appears.
                val impl = try { engine() } catch (e: CodedException) { null }
                if (impl != null) {
                    val json = impl.progressJson.value
                    // A frame is sent only when its string differs from the last one sent and the
                    // activity is resumed. While the activity is paused, lastEmitted stays
                    // unchanged, so the newest frame goes out once it resumes.
                    if (json != lastEmitted && impl.core.conditions.isActivityResumed) {
                        try {
                            @Suppress("UNCHECKED_CAST")
                            val bridge = EngineJson.toBridge(MiniJson.parse(json)) as? Map<String, Any?>
                            if (bridge != null) sendEvent("onProgress", bridge)
                        } catch (e: Exception) {
                            // A frame that cannot be sent is skipped; the next progress change is sent again.
                            if (e is CancellationException) throw e
                            AndroidEngineLog.warn("onProgress not sent", e)
                        }
                        lastEmitted = json
                    }
                }
                // The wait comes from the notification policy, and falls back to 1000 ms when the
                // engine or any part of that chain is null.
                delay(impl?.core?.policy?.notifications?.minUpdateIntervalMs ?: 1_000L)
            }
        }
    }

    private fun stopProgress() {
        progressJob?.cancel(); progressJob = null
    }

    /** Forwards engine commit and state events to JS while any of them is observed. */
    private fun startEvents() {
        // The count rises before the running check, so every start matches exactly one stopEvents
        // call.
        observers++
        eventsJob?.takeIf { it.isActive } ?: run {
            eventsJob = moduleScope.launch {
                // Without a context the job simply ends; because that job is then inactive, the
                // next startEvents launches a new one.
                val impl = try { engine() } catch (e: CodedException) { return@launch }
                impl.events.collect(EngineEventCollector(this@OfflineEngineModule))
            }
        }
    }

    /**
     * Called from EngineEventCollector, which receives events on eventsJob. lastSeq becomes a
     * Double for the JS side.
     */
    internal fun emitEngineEvent(event: EngineEvent) {
        when (event) {
            is EngineEvent.Commits -> sendEvent(
                "onCommits", mapOf("owner" to event.owner, "lastSeq" to event.lastSeq.toDouble()),
            )
            is EngineEvent.State -> sendEvent(
                "onEngineState",
                mapOf("owner" to event.owner, "state" to event.state, "reason" to event.reason),
            )
        }
    }

    private fun stopEvents() {
        // The floor at zero stops an extra stop call from driving the count negative. For example,
        // with two observers one stop leaves 1 and the loop keeps running, and the second stop
        // brings the count to 0 and cancels the job.
        observers = (observers - 1).coerceAtLeast(0)
        if (observers == 0) { eventsJob?.cancel(); eventsJob = null }
    }
}
