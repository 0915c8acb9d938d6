package local.mornimane.manhwavault.offline.api

/** Typed result of a token renewal. */
sealed interface RenewOutcome {
    /** Renewal succeeded; [grant] holds the renewed tokens. */
    data class Renewed(val grant: EngineTokenGrant) : RenewOutcome

    /** The server rejected the token. */
    data class Rejected(val code: String?) : RenewOutcome

    /** Renewal is unavailable right now. */
    data class Unavailable(val status: Int, val code: String?) : RenewOutcome

    /** Renewal failed with [message]. */
    data class Failed(val message: String) : RenewOutcome
}
