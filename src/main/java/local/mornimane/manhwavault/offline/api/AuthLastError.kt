package local.mornimane.manhwavault.offline.api

/** The last auth error surfaced in the auth snapshot. */
enum class AuthLastError(val wire: String) {
    /**
     * The wire string is the lastError value that stateMap emits.
     */
    REAUTH("reauth"),
    UNAVAILABLE("unavailable"),
    NETWORK("network"),
}
