package local.mornimane.manhwavault.offline.host

/**
 * Slots of the runtime host lock.
 */
enum class HostSlot {
    /** Foreground runtime service of the visible app. */
    FOREGROUND,

    /** Transfer launch via a platform user-initiated job. */
    UIDT,

    /**
     * Execution of transfer work via the `mv.offline.user` /
     * `mv.offline.cont` WorkManager work.
     */
    TRANSFER_WORKER,

    /**
     * Periodic auto-update worker. A separate slot so that it does **not**
     * contend with transfer work [TRANSFER_WORKER].
     */
    AUTO_WORKER,
}
