package local.mornimane.manhwavault.offline.host

import local.mornimane.manhwavault.offline.contracts.HostKind

/**
 * Реестр удержанных слотов хоста. Эффективный [HostKind] — самый тяжёлый kind среди
 * удержаний ([HostKind.NONE], когда ничего не удержано); о его смене сообщает
 * [onEffectiveKindChanged], вызываемый вне блокировки.
 *
 * Потокобезопасен.
 */
class LeaseRegistry(private val onEffectiveKindChanged: (HostKind) -> Unit = {}) {

    // Kept as a list because the same slot and kind may be held more than once. Token has no
    // equals, so each token counts separately.
    private val held = mutableListOf<Token>()
    private var effective: HostKind = HostKind.NONE

    /** Удержанный слот. [release] снимает именно этот экземпляр, а не любое удержание
     *  с тем же kind. */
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
            // Убирает РОВНО этот token по идентичности (не по kind): повторный release — no-op.
            held.remove(token)
            recompute()
        }
        changed?.let(onEffectiveKindChanged)
    }

    /** Удержан ли конкретно этот [slot]. */
    fun isHeld(slot: HostSlot): Boolean = synchronized(this) { held.any { it.slot == slot } }

    /** Есть ли хоть одно удержание. */
    fun anyHeld(): Boolean = synchronized(this) { held.isNotEmpty() }

    /** Текущий эффективный kind. */
    fun effectiveKind(): HostKind = synchronized(this) { effective }

    /**
     * Пересчитывает эффективный kind по удержаниям; возвращает новый kind, если он изменился,
     * иначе null. Вызывается под блокировкой.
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
        /** Ранг тяжести kind'а: чем больше, тем тяжелее. */
        fun rank(kind: HostKind): Int = when (kind) {
            HostKind.NONE -> 0
            HostKind.WORKER_PLAIN -> 1
            HostKind.FOREGROUND -> 2
            HostKind.WORKER_FGS -> 3
            HostKind.UIDT -> 4
        }
    }
}
