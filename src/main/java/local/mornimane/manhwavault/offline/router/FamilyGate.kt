package local.mornimane.manhwavault.offline.router

/**
 * Decision of the per-family admission gate.
 *
 * - [Admit]: admitted; [probe] tells whether the admission is a probe.
 * - [Reject]: explicit rejection, with [retryAfterMs] as the suggested wait before retrying.
 * - [Wait]: do not admit for now; a non-null [untilMs] waits until that instant,
 *   a null [untilMs] waits with no deadline.
 */
sealed interface FamilyGate {
    data class Admit(val probe: Boolean) : FamilyGate

    data class Reject(val retryAfterMs: Long) : FamilyGate

    /**
     * Carries an absolute instant, whereas Reject carries a relative delay, so the two must not be
     * mixed.
     */
    data class Wait(val untilMs: Long?) : FamilyGate
}
