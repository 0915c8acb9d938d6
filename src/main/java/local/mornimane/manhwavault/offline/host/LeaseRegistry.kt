package local.mornimane.manhwavault.offline.host

import local.mornimane.manhwavault.offline.contracts.HostKind

/**
 * Registry of held host slots. The effective [HostKind] is the heaviest kind among the
 * holds ([HostKind.NONE] when nothing is held); a change of it is reported to
 * [onEffectiveKindChanged], which is called outside the lock.
 *
 * Thread-safe.
 */
class LeaseRegistry(private val onEffectiveKindChanged: (HostKind) -> Unit = {}) {

    // Kept as a list because the same slot and kind may be held more than once. Token has no
    // equals, so each token counts separately.
    private val held = mutableListOf<Token>()
    private var effective: HostKind = HostKind.NONE

    /** A held slot. [release] removes exactly this instance, not any hold
     *  of the same kind. */
    class Token internal constructor(val slot: HostSlot, val kind: HostKind)

    fun register(slot: HostSlot, kind: HostKind): Token {
        val token = Token(slot, kind)
        val changed = synchronized(this) {
            held += token
            recompute()
        }
        /**
         * The callback is invoked only after the lock is released, and only when the effective
         * kind actually changed.
         */
        changed?.let(onEffectiveKindChanged)
        return token
    }

    fun release(token: Token) {
        val changed = synchronized(this) {
            // Removes EXACTLY this token by identity (not by kind): a repeated release does nothing.
            held.remove(token)
            recompute()
        }
        changed?.let(onEffectiveKindChanged)
    }

    /** Whether this particular [slot] is held. */
    fun isHeld(slot: HostSlot): Boolean = synchronized(this) { held.any { it.slot == slot } }

    /** Whether anything is held at all. */
    fun anyHeld(): Boolean = synchronized(this) { held.isNotEmpty() }

    /** The current effective kind. */
    fun effectiveKind(): HostKind = synchronized(this) { effective }

    /**
     * Recomputes the effective kind from the holds; returns the new kind if it changed,
     * otherwise null. Called under the lock.
     */
    private fun recompute(): HostKind? {
        // With WORKER_PLAIN and UIDT held, UIDT is effective. Releasing UIDT reports WORKER_PLAIN,
        // and releasing that reports NONE.
        val newKind = held.maxByOrNull { rank(it.kind) }?.kind ?: HostKind.NONE
        if (newKind == effective) return null
        effective = newKind
        return newKind
    }

    companion object {
        /** Weight rank of a kind: the higher, the heavier. */
        fun rank(kind: HostKind): Int = when (kind) {
            HostKind.NONE -> 0
            HostKind.WORKER_PLAIN -> 1
            HostKind.FOREGROUND -> 2
            HostKind.WORKER_FGS -> 3
            HostKind.UIDT -> 4
        }
    }
}
