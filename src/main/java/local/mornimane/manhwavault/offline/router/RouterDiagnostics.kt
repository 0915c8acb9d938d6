package local.mornimane.manhwavault.offline.router

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import local.mornimane.manhwavault.offline.contracts.ApiGateway
import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.EngineDiagnostic
import local.mornimane.manhwavault.offline.contracts.ErrorClass

/**
 * Router-health diagnostics. On an event it uploads a coarse record: only
 * `engine_name = "router"`, the outcome class and a message built from the event label, the
 * family and the caller's message. Best-effort: capped to one upload per (event, family) per
 * interval, never throws into the session.
 */
internal class RouterDiagnostics(
    private val api: ApiGateway,
    private val scope: CoroutineScope,
    private val clock: Clock,
    private val minIntervalMs: Long,
    private val logger: RouterLogger = RouterLogger.NONE,
) {
    private val lastSent = HashMap<String, Long>()

    fun report(owner: String, kind: String, family: String, errorClass: ErrorClass, message: String) {
        // Logged on every call, even when the upload below is throttled.
        logger.info("$kind on $family: $message")
        val key = "$kind|$family"
        val now = clock.elapsedMs()
        synchronized(lastSent) {
            val last = lastSent[key]
            // The slot is claimed before the upload launches, so a failed upload still blocks that
            // key for the interval. A key's first event always passes.
            if (last != null && now - last < minIntervalMs) return
            lastSent[key] = now
        }
        scope.launch {
            try {
                api.postDiagnostic(
                    owner,
                    EngineDiagnostic(
                        "router",
                        null,
                        null,
                        errorClass,
                        "$kind $family: $message",
                    ),
                )
            } catch (e: Exception) {
                // Rethrown so that cancelling the scope still stops this coroutine instead of
                // being logged as an upload failure.
                if (e is CancellationException) throw e
                logger.warn("router diagnostic upload failed", e)
            }
        }
    }
}
