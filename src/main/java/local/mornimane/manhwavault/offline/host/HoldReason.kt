package local.mornimane.manhwavault.offline.host

import local.mornimane.manhwavault.offline.contracts.WireEnum

/** Why a durable host hold exists. */
enum class HoldReason(override val wire: String) : WireEnum {
    /**
     * These wire values are also passed to engine.requestStop as the stop reason, so keep them
     * stable.
     */
    TASK_MANAGER("task-manager"),
    USER_STOP("user-stop"),

    // Written from a notification action before the engine is asked to stop,
    // so the user's pause is recorded durably first.
    NOTIFICATION_PAUSE("notification-pause"),
    NOTIFICATION_CANCEL("notification-cancel"),
}
