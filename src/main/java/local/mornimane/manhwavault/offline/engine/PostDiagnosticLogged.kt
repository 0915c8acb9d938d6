package local.mornimane.manhwavault.offline.engine

import java.util.concurrent.CancellationException
import local.mornimane.manhwavault.offline.contracts.EngineDiagnostic

/** Posts a diagnostic; cancellation is rethrown, other failures only log a warning and return Unit. */
internal suspend fun postDiagnosticLogged(engine: OfflineEngineImpl, owner: String, diagnostic: EngineDiagnostic): Any? = try {
    engine.core.api.postDiagnostic(owner, diagnostic)
} catch (e: CancellationException) {
    // Caught before Exception so cancellation is never swallowed and logged as a failure.
    throw e
} catch (e: Exception) {
    engine.core.log.warn("postDiagnostic failed", e)
    Unit
}
