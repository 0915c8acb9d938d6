package local.mornimane.manhwavault.offline.api

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import local.mornimane.manhwavault.offline.contracts.AuthMode
import local.mornimane.manhwavault.offline.contracts.AuthPolicy
import local.mornimane.manhwavault.offline.contracts.AuthState
import local.mornimane.manhwavault.offline.contracts.Clock

/**
 * Менеджер engine-токенов по owner'у. Потокобезопасен: все мутации in-memory состояния
 * (borrowed-слепок, ошибки, окна блокировки renew) — под [lock] менеджера; сетевой renew — вне lock'а.
 */
class EngineAuthManager(
    private val store: EngineAuthStore,
    private val clock: Clock,
    private val policy: () -> AuthPolicy,
    private val log: ApiLog = ApiLog.Silent,
) {
    private val lock = Any()
    private val borrowed = HashMap<String, BorrowedToken>()
    private val published = HashMap<String, EngineAuthSnapshot>()
    private val lastErrors = HashMap<String, AuthLastError>()

    /** Per-owner окно отложения renew после неудачи/недоступности. */
    private val retryBlockedUntil = HashMap<String, Long>()

    /** absoluteExpiresAt последнего warning-уведомления — один раз на окно. */
    private val warnedForAbsolute = HashMap<String, Long>()

    /**
     * Колбэк смены auth-слепка. Шлётся из [publish] (вне [lock]) при любом изменении
     * published-слепка.
     */
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    /** Колбэк «нужно внимание пользователя»: engine не владеет уведомлением. */
    @Volatile
    var attentionListener: AuthAttentionListener? = null

    /** Регистрирует [listener] смены auth-слепка. */
    fun addStateListener(listener: AuthStateListener) {
        listeners += listener
    }

    /** Снимает регистрацию [listener]. No-op, если не зарегистрирован. */
    fun removeStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    /**
     * Чистый read auth-слепка — единый срез mode/expiry/lastError. Engine-путь активен только
     * пока [EngineTokenGrant.isValidAt]; иначе borrowed считается активным лишь до
     * expiresAt − borrowedSkewMs.
     */
    fun snapshot(owner: String): EngineAuthSnapshot {
        val now = clock.nowMs()
        val skew = policy().borrowedSkewMs
        val warnBefore = policy().warnBeforeAbsoluteExpiryMs
        val grant = store.grant(owner)
        val snapshot: EngineAuthSnapshot
        synchronized(lock) {
            val lastError = lastErrors[owner]
            if (grant != null && grant.isValidAt(now)) {
                snapshot = EngineAuthSnapshot(
                    owner = owner,
                    state = AuthState(
                        AuthMode.ENGINE_TOKEN.wire,
                        grant.expiresAtMs,
                        grant.absoluteExpiresAtMs,
                        grant.absoluteExpiresAtMs - now <= warnBefore,
                    ),
                    lastError = lastError,
                )
            } else {
                val borrowedToken: BorrowedToken? = borrowed[owner]
                // Borrowed counts only until expiresAt minus skew. With expiresAt 100_000 and skew
                // 5_000, it is active while now < 95_000.
                if (borrowedToken != null && now < borrowedToken.expiresAtMs - skew) {
                    return EngineAuthSnapshot(
                        owner = owner,
                        state = AuthState(
                            AuthMode.BORROWED.wire,
                            borrowedToken.expiresAtMs,
                            null,
                            false,
                        ),
                        lastError = lastError,
                    )
                }
                return EngineAuthSnapshot(
                    owner = owner,
                    state = AuthState(
                        AuthMode.NONE.wire,
                        null,
                        null,
                        false,
                    ),
                    lastError = lastError,
                )
            }
        }
        return snapshot
    }

    /** auth_state для [owner]; публикует слепок listener'ам, если он изменился. */
    fun authState(owner: String): AuthState = publish(owner).state

    /**
     * Пере-собирает [EngineAuthSnapshot] [owner] и публикует его listener'ам, если слепок
     * изменился. Возвращает текущий слепок.
     */
    fun publishedSnapshot(owner: String): EngineAuthSnapshot = publish(owner)

    /**
     * Текущий credential для HTTP: валидный engine grant, ИЛИ borrowed (с учётом skew),
     * ИЛИ none. НЕ renew'ит — для этого [prepare].
     */
    fun credential(owner: String): ApiCredential? {
        val now = clock.nowMs()
        val grant = store.grant(owner)
        if (grant != null && grant.isValidAt(now)) {
            return ApiCredential.EngineToken(owner, grant.token)
        }
        // The engine grant takes precedence over borrowed. This method never renews and never
        // publishes.
        val token = synchronized(lock) { borrowed[owner] } ?: return null
        return if (now < token.expiresAtMs - policy().borrowedSkewMs) {
            ApiCredential.Borrowed(owner, token.token)
        } else {
            null
        }
    }

    /**
     * Сохраняет grant и сбрасывает last_error + блокировку отсрочки renew.
     */
    fun storeGrant(owner: String, grant: EngineTokenGrant) {
        // A malformed grant throws before anything is written or cleared.
        require(grant.isWellFormed()) { "Invalid engine token grant." }
        store.putGrant(owner, grant)
        synchronized(lock) {
            lastErrors.remove(owner)
            retryBlockedUntil.remove(owner)
        }
        publish(owner)
    }

    /**
     * Активирует ТОЛЬКО in-memory borrowed-слепок (store не пишется). Пустой токен или
     * неположительный срок снимают слепок.
     */
    fun setBorrowed(owner: String, accessToken: String?, expiresAtMs: Long) {
        synchronized(lock) {
            // A null or blank token, or an expiry of zero or less, clears borrowed instead of
            // storing it.
            if (accessToken.isNullOrBlank() || expiresAtMs <= 0L) {
                borrowed.remove(owner)
            } else {
                borrowed[owner] = BorrowedToken(accessToken, expiresAtMs)
            }
        }
        publish(owner)
    }

    /** Забывает владельца: grant + все in-memory слепки/состояния. */
    fun clearOwner(owner: String) {
        store.removeGrant(owner)
        synchronized(lock) {
            borrowed.remove(owner)
            lastErrors.remove(owner)
            retryBlockedUntil.remove(owner)
            // Clearing the warning marker lets a later grant warn again even if it has the same
            // absolute expiry.
            warnedForAbsolute.remove(owner)
        }
        publish(owner)
    }

    /** Debug-only: форсит grant истёкшим. */
    fun debugExpire(owner: String) {
        val grant = store.grant(owner) ?: return
        // Expiry is set 1 ms in the past, and renewAfterMs is capped so it never lies after the
        // new expiry.
        val expired = clock.nowMs() - 1
        store.replaceGrantIf(
            owner,
            grant.token,
            grant.copy(
                expiresAtMs = expired,
                renewAfterMs = minOf(grant.renewAfterMs, expired),
            ),
        )
        publish(owner)
    }

    /**
     * Перед HTTP: при «пора» запускает ОДИН renew (single-flight — остальные ждут его),
     * публикует слепок и возвращает актуальный credential.
     */
    suspend fun prepare(
        owner: String,
        renewer: suspend (EngineTokenGrant) -> RenewOutcome,
    ): ApiCredential? {
        val now = clock.nowMs()
        val grant = store.grant(owner)
        if (grant != null && grant.isValidAt(now) && renewDue(grant, now)) {
            // A missing entry means 0, which is never later than now, so renew is not blocked.
            val blockedUntil = synchronized(lock) { retryBlockedUntil[owner] } ?: 0L
            if (now >= blockedUntil) {
                renewOnce(owner, grant, renewer)
            }
        }
        publish(owner)
        return credential(owner)
    }

    // -- Single-flight renew (identical под concurrent callers) ----------------------------

    private val renewFlights = HashMap<String, CompletableDeferred<Unit>>()

    /**
     * Renew is due once renewAfterMs has passed or the remaining lifetime is within
     * renewWhenRemainingMs. With expiresAt 500_000, now 440_000 and a threshold of 60_000, it is
     * due.
     */
    private fun renewDue(grant: EngineTokenGrant, now: Long): Boolean =
        now >= grant.renewAfterMs ||
            grant.expiresAtMs - now <= policy().renewWhenRemainingMs

    /**
     * Single-flight per owner: the first caller installs a deferred under lock and runs the renew,
     * and concurrent callers for the same owner only await it. Joiners do not re-check the
     * outcome; their caller's following publish and credential read pick up whatever the owner
     * stored.
     */
    private suspend fun renewOnce(
        owner: String,
        seen: EngineTokenGrant,
        renewer: suspend (EngineTokenGrant) -> RenewOutcome,
    ) {
        var ownsFlight = false
        val deferred = synchronized(lock) {
            renewFlights[owner] ?: CompletableDeferred<Unit>().also {
                renewFlights[owner] = it
                ownsFlight = true
            }
        }
        if (!ownsFlight) {
            // Joiner: ждём in-flight renew (identical single-flight).
            deferred.await()
            return
        }
        try {
            // Dedupe по наблюдаемому token: если grant уже заменён — renew не нужен.
            val current = store.grant(owner) ?: return
            if (current.token != seen.token || !renewDue(current, clock.nowMs())) return
            applyRenewOutcome(owner, current, renewer(current))
        } finally {
            // The entry is removed only if it is still this flight's deferred, so a newer flight
            // is never dropped. It is completed in finally, so joiners wake even when the renewer
            // throws.
            synchronized(lock) {
                if (renewFlights[owner] === deferred) renewFlights.remove(owner)
            }
            deferred.complete(Unit)
        }
    }

    private fun applyRenewOutcome(
        owner: String,
        observed: EngineTokenGrant,
        outcome: RenewOutcome,
    ) {
        when (outcome) {
            is RenewOutcome.Renewed -> {
                // The grant is replaced only while the observed token is still stored, so a grant
                // written meanwhile by storeGrant or onUnauthorized is not overwritten.
                store.replaceGrantIf(owner, observed.token, outcome.grant)
                synchronized(lock) {
                    lastErrors.remove(owner)
                    retryBlockedUntil.remove(owner)
                }
                log.info("engine token renewed for $owner")
            }
            is RenewOutcome.Rejected -> {
                // Отозван на host'е: снимаем наблюдаемый grant и просим пользователя вернуться.
                store.replaceGrantIf(owner, observed.token, null)
                // Rejected sets no retry window. Once the grant is dropped, prepare has nothing
                // valid to renew until a new grant arrives.
                synchronized(lock) { lastErrors[owner] = AuthLastError.REAUTH }
                log.warn("engine token renew rejected for $owner (${outcome.code ?: "401"})")
                emitAttention(owner, ATTENTION_LAPSED, LAPSED_TEXT)
            }
            is RenewOutcome.Unavailable -> {
                // Сохраняем grant, блокируем retry на 60s, НЕ демоутим.
                synchronized(lock) {
                    lastErrors[owner] = AuthLastError.UNAVAILABLE
                    // The grant stays usable while renew is paused. A failure at 1_000_000 ms
                    // blocks renew in prepare until 1_060_000 ms.
                    retryBlockedUntil[owner] = clock.nowMs() + RENEW_RETRY_MS
                }
                log.warn("engine token renew unavailable (${outcome.status}) for $owner")
            }
            is RenewOutcome.Failed -> {
                synchronized(lock) {
                    lastErrors[owner] = AuthLastError.NETWORK
                    retryBlockedUntil[owner] = clock.nowMs() + RENEW_RETRY_MS
                }
                log.warn("engine token renew failed: ${outcome.message} for $owner")
            }
        }
    }

    /**
     * После ответа hub'а для [used]: при 401 демоутит ТОЛЬКО тот credential, которым ходили
     * (если он ещё текущий). Возвращает `true` только если доступен ДРУГОЙ credential для retry.
     */
    fun onUnauthorized(used: ApiCredential, status: Int, code: String?): Boolean {
        val owner = used.owner
        // Only a 401 demotes, and only the exact token that was used. A credential replaced since
        // then is left alone.
        if (status == 401) {
            when (used) {
                is ApiCredential.EngineToken -> if (store.replaceGrantIf(owner, used.token, null)) {
                    synchronized(lock) { lastErrors[owner] = AuthLastError.REAUTH }
                    log.warn("engine token rejected for $owner (${code ?: "401"})")
                }
                is ApiCredential.Borrowed -> synchronized(lock) {
                    if (borrowed[owner]?.token == used.accessToken) borrowed.remove(owner)
                }
            }
        }
        // The result is true only when a credential now exists and differs from the one used,
        // meaning a retry would send something new. The lapse notice fires when a 401 leaves no
        // credential.
        val current = credential(owner)
        if (current == null && status == 401) {
            emitAttention(owner, ATTENTION_LAPSED, LAPSED_TEXT)
        }
        publish(owner)
        // true ⇒ есть другой credential, retry имеет смысл.
        return current != null && current != used
    }

    /** Вычисляет свежий слепок и, если изменился — пушит listener'ам (вне lock). */
    private fun publish(owner: String): EngineAuthSnapshot {
        val snapshot = snapshot(owner)
        // The snapshot is built before taking the lock, so two racing publishes may compare
        // against each other's result. Listeners and attention run outside the lock so callbacks
        // cannot deadlock with it.
        val (shouldEmit, withinWarn) = synchronized(lock) {
            // Debounce идентичных слепков.
            val changed = published[owner] != snapshot
            if (changed) published[owner] = snapshot
            val absolute = snapshot.state.absoluteExpiresAtMs
            // The warning fires once per absoluteExpiresAt value, independent of whether the
            // snapshot changed. A new grant with a different absolute expiry re-arms it, and so
            // does clearOwner.
            val fresh = if (snapshot.state.warnSoon && absolute != null &&
                warnedForAbsolute[owner] != absolute
            ) {
                warnedForAbsolute[owner] = absolute
                true
            } else {
                false
            }
            changed to fresh
        }
        if (shouldEmit) {
            // A RuntimeException from one listener is logged and does not stop the remaining
            // listeners.
            listeners.forEach { listener ->
                try {
                    listener.onAuthState(snapshot)
                } catch (error: RuntimeException) {
                    // Listener не должен валить менеджер.
                    log.warn("auth state listener failed", error)
                }
            }
        }
        if (withinWarn) {
            emitAttention(owner, ATTENTION_WARNING, WARNING_TEXT)
        }
        return snapshot
    }

    private fun emitAttention(owner: String, kind: String, text: String) {
        try {
            attentionListener?.onAuthAttention(owner, kind, text)
        } catch (error: RuntimeException) {
            // Best-effort, как state listener: уведомление не должно рушить auth-domain.
            log.warn("auth attention listener failed", error)
        }
    }

    private class BorrowedToken(val token: String, val expiresAtMs: Long)

    companion object {
        /** Уведомление до absoluteExpiresAt. */
        const val ATTENTION_WARNING = "auth-warning"
        const val WARNING_TEXT = "Open ManhwaVault within 2 days to keep background downloads authorized"

        /** Уведомление при отзыве / обнулении grant'а. */
        const val ATTENTION_LAPSED = "auth-lapsed"
        const val LAPSED_TEXT = "Open ManhwaVault to keep downloading"

        /** Окно блокирования повторного renew после неудачи. */
        const val RENEW_RETRY_MS = 60_000L
    }
}
