/*
 * Posts a diagnostic through postDiagnosticLogged and gives up when diagnosticTimeoutMs elapses;
 * the null from a timeout is discarded.
 */
package local.mornimane.manhwavault.offline.engine

import kotlinx.coroutines.withTimeoutOrNull
import local.mornimane.manhwavault.offline.contracts.EngineDiagnostic

/** Diagnostics are best effort: gives up after diagnosticTimeoutMs. */
internal suspend fun postDiagnosticWithTimeout(engine: OfflineEngineImpl, owner: String, diagnostic: EngineDiagnostic) {
    withTimeoutOrNull(engine.core.policy.transfer.diagnosticTimeoutMs) { postDiagnosticLogged(engine, owner, diagnostic) }
}
