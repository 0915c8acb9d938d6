/*
 * Snapshot of the auth mode as a plain string, plus expiry times that may be null.
 */
package local.mornimane.manhwavault.offline.contracts

data class AuthState(
    val mode: String,
    val expiresAtMs: Long?,
    val absoluteExpiresAtMs: Long?,
    val warnSoon: Boolean,
)
