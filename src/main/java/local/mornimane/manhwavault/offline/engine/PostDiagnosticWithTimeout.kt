package local.mornimane.manhwavault.offline.engine

import kotlinx.coroutines.withTimeoutOrNull
import local.mornimane.manhwavault.offline.contracts.EngineDiagnostic

/** 診斷件為盡力而為：超過 diagnosticTimeoutMs 即放棄。 */
internal suspend fun postDiagnosticWithTimeout(engine: OfflineEngineImpl, owner: String, diagnostic: EngineDiagnostic) {
    // A timeout yields null, which is discarded, so callers never see a timeout error.
    withTimeoutOrNull(engine.core.policy.transfer.diagnosticTimeoutMs) { postDiagnosticLogged(engine, owner, diagnostic) }
}
