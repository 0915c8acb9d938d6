package local.mornimane.manhwavault.offline.router

/** A candidate's role in selection. */
enum class SelectRole {
    /** First resolving candidate. */
    PRIMARY,
    /** Any later resolving candidate. */
    HEDGE,
}
