/*
 * Turns auth snapshots into plain maps for the bridge and checks values coming back across it.
 * stateEvent wraps stateMap's output with the owner. grant passes each timestamp through epochMs
 * before checking the whole grant, and config trims its inputs before validating the base URL.
 */
package local.mornimane.manhwavault.offline.api

import local.mornimane.manhwavault.offline.contracts.AuthState
import local.mornimane.manhwavault.offline.contracts.OfflineLayout
import okhttp3.HttpUrl
import kotlin.math.floor

/** Encodes auth snapshots into the bridge payload shape and validates bridge input. */
internal object EngineAuthBridge {
    fun stateMap(snapshot: EngineAuthSnapshot): Map<String, Any?> {
        val auth: AuthState = snapshot.state
        return buildMap {
            put("mode", auth.mode)
            // Expiry times are sent as Doubles, the same shape that epochMs accepts back. A null
            // expiry leaves its key out instead of mapping it to null.
            auth.expiresAtMs?.let { put("expiresAtMs", it.toDouble()) }
            auth.absoluteExpiresAtMs?.let { put("absoluteExpiresAtMs", it.toDouble()) }
            put("warnSoon", auth.warnSoon)
            snapshot.lastError?.let { put("lastError", it.wire) }
        }
    }

    fun stateEvent(snapshot: EngineAuthSnapshot): Map<String, Any?> =
        linkedMapOf("owner" to snapshot.owner, "state" to stateMap(snapshot))

    fun requireOwner(owner: String): String {
        require(OfflineLayout.isValidOwner(owner)) { "Invalid offline owner." }
        return owner
    }

    /**
     * Epoch milliseconds arrive as a Double. Rejects non-finite values, fractions,
     * zero, negatives, and anything beyond exactly representable integers.
     */
    fun epochMs(value: Double, name: String): Long {
        // The bound is 2^53, and every integral Double below it is exact, so toLong loses nothing.
        // For example, 1.5 fails the floor check and 0.0 fails the positivity check.
        require(value.isFinite() && value > 0 && value == floor(value) && value < 9_007_199_254_740_992.0) {
            "$name must be a positive integer epoch time in ms."
        }
        return value.toLong()
    }

    fun grant(
        token: String,
        expiresAtMs: Double,
        renewAfterMs: Double,
        absoluteExpiresAtMs: Double,
    ): EngineTokenGrant {
        // Timestamps are checked in argument order, so the first bad one's name is what appears in
        // the exception message.
        val grant = EngineTokenGrant(
            token = token.trim(),
            expiresAtMs = epochMs(expiresAtMs, "expiresAtMs"),
            renewAfterMs = epochMs(renewAfterMs, "renewAfterMs"),
            absoluteExpiresAtMs = epochMs(absoluteExpiresAtMs, "absoluteExpiresAtMs"),
        )
        require(grant.isWellFormed()) { "Invalid engine token." }
        return grant
    }

    fun config(
        apiBase: String,
        anonKey: String,
        appVersion: String,
        requireHttps: Boolean = true,
    ): ApiConfig {
        // Trailing slashes are trimmed, so a base ending in "/api/" gives the same config as one
        // ending in "/api".
        val config = ApiConfig(apiBase.trim().trimEnd('/'), anonKey.trim(), appVersion.trim())
        val base: HttpUrl? = config.baseUrl
        require(config.isUsable && base != null) { "apiBase and anonKey are required." }
        require(!requireHttps || base.isHttps) { "apiBase must use https." }
        return config
    }

    /**
     * Unlike epochMs, this never throws. NaN, infinities, zero and negatives become 0L, and
     * fractions are truncated toward zero.
     */
    fun borrowedExpiry(expiresAtMs: Double): Long =
        if (expiresAtMs.isFinite() && expiresAtMs > 0) expiresAtMs.toLong() else 0L
}
