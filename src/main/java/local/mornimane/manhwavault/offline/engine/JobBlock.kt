/*
 * Ten constants naming job states, with no fields or behaviour of their own.
 */
package local.mornimane.manhwavault.offline.engine

enum class JobBlock {
    NONE,
    FINISHED,
    NOT_ACTIVE_OWNER,
    PAUSED_ALL,
    PAUSED_USER,
    PAUSED_STORAGE,
    STOPPED_BY_USER,
    CLASS_NOT_ALLOWED,
    NO_NETWORK,
    WAITING_WIFI,
}
