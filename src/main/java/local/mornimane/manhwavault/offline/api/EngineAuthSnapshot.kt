package local.mornimane.manhwavault.offline.api

import local.mornimane.manhwavault.offline.contracts.AuthState

/** Снимок auth_state для поверхности (pull-path; тот же срез, что уходит listener'у). */
data class EngineAuthSnapshot(
    val owner: String,
    val state: AuthState,
    val lastError: AuthLastError?,
)
