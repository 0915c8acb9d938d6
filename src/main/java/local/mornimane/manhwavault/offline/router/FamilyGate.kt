package local.mornimane.manhwavault.offline.router

/**
 * Decisione dell'admission gate per famiglia.
 *
 * - [Admit]: ammesso; [probe] indica se l'ammissione è una probe.
 * - [Reject]: rifiuto esplicito, con [retryAfterMs] come attesa suggerita prima di riprovare.
 * - [Wait]: non ammettere per ora; [untilMs] non-null = attesa fino a quell'istante,
 *   [untilMs] null = attesa senza scadenza.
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
