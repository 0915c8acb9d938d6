package local.mornimane.manhwavault.offline.router

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.delay

import local.mornimane.manhwavault.offline.contracts.Clock

/**
 * Throttle de téléchargement par famille d'hôtes, pour le débogage.
 *
 * ## Portée
 *
 *  - [pace] compte les octets consommés, agrégés sur une fenêtre glissante de
 *    [WINDOW_MS], et suspend l'appelant le temps de revenir sous le débit autorisé.
 *  - **Durée bornée par famille** à [MAX_DURATION_MS] ; la règle expire d'elle-même.
 *
 * @property clock utilisée par l'expiration et la fenêtre glissante.
 */
public class DebugThrottle(private val clock: Clock) {

    private class Limit(
        val bytesPerSec: Long,
        val untilMs: Long,
    ) {
        var windowStartMs: Long = 0L
        var windowBytes: Long = 0L
    }

    private val limits = ConcurrentHashMap<String, Limit>()

    /**
     * Configure ou clear un throttle pour [family]. `bytesPerSec <= 0` ou `durationMs <= 0`
     * clear la famille sans erreur. Pas de validation de la famille — un appel avec une
     * famille inconnue stocke simplement une entrée qui ne matchera aucune requête.
     */
    public fun set(family: String, bytesPerSec: Long, durationMs: Long) {
        if (bytesPerSec <= 0L || durationMs <= 0L) {
            limits.remove(family)
            return
        }
        // Longer requests are silently capped at MAX_DURATION_MS (30 minutes).
        val duration = durationMs.coerceAtMost(MAX_DURATION_MS)
        val now = clock.elapsedMs()
        limits[family] = Limit(bytesPerSec, untilMs = now + duration).also {
            // The first window starts at set time, so the budget is measured from when the rule
            // was installed.
            it.windowStartMs = now
        }
    }

    /** Vrai si une règle encore active matche [family] ; purge en passant les rules expirées. */
    public fun isActive(family: String): Boolean {
        val limit = limits[family] ?: return false
        if (clock.elapsedMs() >= limit.untilMs) {
            // The two-argument remove only drops this exact instance, so a rule installed
            // concurrently by set is kept.
            limits.remove(family, limit)
            return false
        }
        return true
    }

    /**
     * Consomme [bytes] dans le bucket de la fenêtre glissante et suspend le délai
     * nécessaire. Renvoie immédiatement si [family] n'a pas de règle active.
     *
     * Pacing en fenêtre glissante : dès que `WINDOW_MS` ms sont écoulées, la fenêtre est
     * réinitialisée. À l'intérieur d'une fenêtre, on calcule combien de bytes on a dépassé
     * la capacité autorisée pour la durée écoulée. Le délai appliqué est la durée pour
     * revenir dans la borne entière.
     */
    public suspend fun pace(family: String, bytes: Int) {
        val limit = limits[family] ?: return
        // The delay is computed while holding this rule's lock, but the suspension happens after
        // the lock is released, so no lock is held during the delay. Returning from inside this
        // block returns from pace without any delay.
        val delayMs = synchronized(limit) {
            val now = clock.elapsedMs()
            if (now >= limit.untilMs) {
                // The two-argument remove only drops this exact instance, so a rule installed
                // concurrently by set is kept.
                limits.remove(family, limit)
                return
            }
            // sync vars visibles thread-safe grâce au synchronized dessus
            if (now - limit.windowStartMs >= WINDOW_MS) {
                limit.windowStartMs = now
                limit.windowBytes = 0L
            }
            limit.windowBytes += bytes
            val windowElapsed = now - limit.windowStartMs
            // The budget grows linearly through the window. For example, at 500 bytes/s with 2000
            // ms elapsed the budget is 1000 bytes. If windowBytes is 1400, the surplus of 400
            // bytes gives an 800 ms delay.
            val budgetAtElapsed = windowElapsed * limit.bytesPerSec / 1_000L
            if (limit.windowBytes <= budgetAtElapsed) {
                0L
            } else {
                // Le surplus de bytes nous fait dépasser de (windowBytes - budget) ;
                // le temps à attendre pour redescendre = surplus / bytesPerSec en s → ms.
                val surplus = limit.windowBytes - budgetAtElapsed
                surplus * 1_000L / limit.bytesPerSec
            }
        }
        if (delayMs > 0L) delay(delayMs)
    }

    public companion object {
        /** Durée max d'un throttle. */
        public const val MAX_DURATION_MS: Long = 30L * 60L * 1_000L

        /** Fenêtre glissante du pacing. */
        private const val WINDOW_MS: Long = 10_000L
    }
}
