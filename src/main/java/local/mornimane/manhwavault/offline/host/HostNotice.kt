/*
 * Notices the host can raise; HostOutcomes picks several of these per engine outcome.
 */
package local.mornimane.manhwavault.offline.host

enum class HostNotice {
    NONE,
    SUMMARY,
    WAITING_NETWORK,
    WAITING_RETRY,
    PAUSED_USER,
    PAUSED_STORAGE,
    OPEN_APP,
    PLAIN_SLOW,
    CONTINUE_LIMIT,
    FGS_TIMEOUT,
    STOPPED_BY_USER
}
