package local.mornimane.manhwavault.offline.api

import local.mornimane.manhwavault.offline.contracts.AuthState

/** Snapshot of auth_state for the surface (pull path; the same view that goes to listeners). */
data class EngineAuthSnapshot(
    val owner: String,
    val state: AuthState,
    val lastError: AuthLastError?,
)
