/*
 * Handles the notification's pause and cancel actions with the same sequence. Each action stamps a
 * durable hold with the clock's current time, then tries the engine's own hook, then requests an
 * engine stop named by the hold's wire string. It ends by posting a notice with the engine's
 * current progress: PAUSED_USER after a pause, NONE after a cancel.
 */
package local.mornimane.manhwavault.offline.host

import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.EngineControl

class HostActions(
    private val engine: EngineControl,
    private val extras: EngineExtras,
    private val state: HostStateStore,
    private val notifier: HostNotifier,
    private val clock: Clock,
) {
    fun pause() {
        val nowMs = clock.nowMs()
        state.update { it.copy(hold = HostHold(HoldReason.NOTIFICATION_PAUSE, nowMs)) }
        if (!extras.pauseFromNotification()) {
            // Without an engine hook, the durable hold above is what keeps
            // the host paused.
            HostLog.w("Engine has no pause hook; pausing through the host hold only")
        }
        engine.requestStop(HoldReason.NOTIFICATION_PAUSE.wire)
        notifier.notice(HostNotice.PAUSED_USER, engine.progressJson.value, 0, null)
    }

    fun cancel() {
        val nowMs = clock.nowMs()
        // The copy replaces any hold already present, so a cancel after a pause leaves only the
        // NOTIFICATION_CANCEL hold.
        state.update { it.copy(hold = HostHold(HoldReason.NOTIFICATION_CANCEL, nowMs)) }
        if (!extras.cancelFromNotification()) {
            HostLog.w("Engine has no cancel hook; cancelling through the host hold only")
        }
        // The stop reason sent to the engine is the same "notification-cancel" wire string stored
        // in the hold.
        engine.requestStop(HoldReason.NOTIFICATION_CANCEL.wire)
        notifier.notice(HostNotice.NONE, engine.progressJson.value, 0, null)
    }

}
