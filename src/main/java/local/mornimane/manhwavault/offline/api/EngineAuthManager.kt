package local.mornimane.manhwavault.offline.api

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import local.mornimane.manhwavault.offline.contracts.AuthMode
import local.mornimane.manhwavault.offline.contracts.AuthPolicy
import local.mornimane.manhwavault.offline.contracts.AuthState
import local.mornimane.manhwavault.offline.contracts.Clock

/**
 * Manages engine tokens per owner. Thread-safe: every change to in-memory state (the borrowed
 * token, errors, renew block windows) happens under [lock]; the network renew runs outside it.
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

    /** Per-owner window during which renew is put off after a failure or unavailability. */
    private val retryBlockedUntil = HashMap<String, Long>()

    /** absoluteExpiresAt of the last warning notice: one warning per window. */
    private val warnedForAbsolute = HashMap<String, Long>()

    /**
     * Callbacks for auth snapshot changes. Called from [publish] (outside [lock]) whenever the
     * published snapshot changes.
     */
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    /** Callback for "the user needs to act": the engine does not own the notification. */
    @Volatile
    var attentionListener: AuthAttentionListener? = null

    /** Registers [listener] for auth snapshot changes. */
    fun addStateListener(listener: AuthStateListener) {
        listeners += listener
    }

    /** Unregisters [listener]. No-op if it is not registered. */
    fun removeStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    /**
     * Pure read of the auth snapshot: one view of mode, expiry and lastError. The engine path is
     * active only while [EngineTokenGrant.isValidAt]; otherwise borrowed counts as active only until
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

    /** auth_state for [owner]; publishes the snapshot to listeners if it changed. */
    fun authState(owner: String): AuthState = publish(owner).state

    /**
     * Rebuilds the [EngineAuthSnapshot] of [owner] and publishes it to listeners if it
     * changed. Returns the current snapshot.
     */
    fun publishedSnapshot(owner: String): EngineAuthSnapshot = publish(owner)

    /**
     * The current credential for HTTP: a valid engine grant, OR borrowed (allowing for skew),
     * OR none. Does NOT renew; [prepare] does that.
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
     * Stores the grant and clears last_error and the renew retry block.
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
     * Sets ONLY the in-memory borrowed token (the store is not written). A blank token or a
     * non-positive expiry clears it.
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

    /** Forgets the owner: the grant and all in-memory tokens and state. */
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

    /** Debug only: forces the grant to be expired. */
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
     * Before HTTP: when renew is due, runs ONE renew (single-flight; other callers wait for it),
     * publishes the snapshot and returns the current credential.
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

    // -- Single-flight renew (identical for concurrent callers) ----------------------------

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
            // Joiner: waits for the renew in flight (identical single-flight).
            deferred.await()
            return
        }
        try {
            // Dedupe on the observed token: if the grant was already replaced, no renew is needed.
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
                // Revoked on the host: drop the observed grant and ask the user to come back.
                store.replaceGrantIf(owner, observed.token, null)
                // Rejected sets no retry window. Once the grant is dropped, prepare has nothing
                // valid to renew until a new grant arrives.
                synchronized(lock) { lastErrors[owner] = AuthLastError.REAUTH }
                log.warn("engine token renew rejected for $owner (${outcome.code ?: "401"})")
                emitAttention(owner, ATTENTION_LAPSED, LAPSED_TEXT)
            }
            is RenewOutcome.Unavailable -> {
                // Keep the grant, block retries for 60s, do NOT demote.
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
     * After the server's answer for [used]: on a 401 demotes ONLY the credential that was used
     * (if it is still current). Returns `true` only if ANOTHER credential is available for a retry.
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
        // true means another credential exists, so a retry makes sense.
        return current != null && current != used
    }

    /** Computes a fresh snapshot and, if it changed, pushes it to listeners (outside the lock). */
    private fun publish(owner: String): EngineAuthSnapshot {
        val snapshot = snapshot(owner)
        // The snapshot is built before taking the lock, so two racing publishes may compare
        // against each other's result. Listeners and attention run outside the lock so callbacks
        // cannot deadlock with it.
        val (shouldEmit, withinWarn) = synchronized(lock) {
            // Debounce identical snapshots.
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
                    // A listener must not bring down the manager.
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
            // Best-effort, like the state listeners: a notice must not break the auth domain.
            log.warn("auth attention listener failed", error)
        }
    }

    private class BorrowedToken(val token: String, val expiresAtMs: Long)

    companion object {
        /** Notice before absoluteExpiresAt. */
        const val ATTENTION_WARNING = "auth-warning"
        const val WARNING_TEXT = "Open ManhwaVault within 2 days to keep background downloads authorized"

        /** Notice when the grant is revoked or cleared. */
        const val ATTENTION_LAPSED = "auth-lapsed"
        const val LAPSED_TEXT = "Open ManhwaVault to keep downloading"

        /** How long a repeated renew stays blocked after a failure. */
        const val RENEW_RETRY_MS = 60_000L
    }
}
