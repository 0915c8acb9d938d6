package local.mornimane.manhwavault.offline.api

import local.mornimane.manhwavault.offline.contracts.JsonFormatException
import local.mornimane.manhwavault.offline.contracts.JsonObject
import local.mornimane.manhwavault.offline.contracts.MiniJson

/**
 * An engine-issued bearer token for one owner. Each grant carries three
 * server-issued windows (epoch ms): `expires_at` (token dies), `renew_after`
 * (proactive re-login is due) and `absolute_expires_at` (session dies
 * regardless of activity).
 */
data class EngineTokenGrant(
  val token: String,
  val expiresAtMs: Long,
  val renewAfterMs: Long,
  val absoluteExpiresAtMs: Long,
) {
  /**
   * Shape + positive-window validity. The token must be non-empty printable ASCII
   * (so it is always safe to place in the bearer header), and every window must be
   * a real timestamp (`> 0`).
   */
  fun isWellFormed(): Boolean =
    token.isNotBlank() &&
      token.all { it.code in 0x21..0x7E } &&
      expiresAtMs > 0 && renewAfterMs > 0 && absoluteExpiresAtMs > 0

  /**
   * Whether the token is still usable at [nowMs]: usability is bounded by the
   * earlier of `expires_at` and `absolute_expires_at`.
   */
  fun isValidAt(nowMs: Long): Boolean =
    nowMs < expiresAtMs && nowMs < absoluteExpiresAtMs

  /** Leaves the token itself out so grants can be logged safely. */
  override fun toString(): String =
    "EngineTokenGrant(expiresAtMs=$expiresAtMs, renewAfterMs=$renewAfterMs, absoluteExpiresAtMs=$absoluteExpiresAtMs)"

  companion object {
    /**
     * Builds a grant from a raw server response body, or null when the body is
     * not a JSON object, the `token` / `expires_at` / `renew_after` /
     * `absolute_expires_at` field is absent, an epoch does not parse as a
     * server timestamp ([ServerTime.epochMsOrNull]), or the result is not
     * [isWellFormed]. Invalid wire data is an expected input, so this returns
     * null rather than throwing.
     */
    fun fromServerJson(body: String): EngineTokenGrant? {
      // Malformed JSON and a non-object body both yield null.
      val obj = try {
        MiniJson.parse(body).asObject()
      } catch (e: JsonFormatException) {
        return null
      } ?: return null
      // asStringOrNull takes a nullable receiver, so an absent field gives null without a safe
      // call.
      val token = obj["token"].asStringOrNull() ?: return null
      val expires = ServerTime.epochMsOrNull(obj["expires_at"]) ?: return null
      val renew = ServerTime.epochMsOrNull(obj["renew_after"]) ?: return null
      val absolute = ServerTime.epochMsOrNull(obj["absolute_expires_at"]) ?: return null
      // For example, a token containing a space (0x20) falls outside 0x21..0x7E and the grant is
      // rejected.
      return EngineTokenGrant(token, expires, renew, absolute).takeIf { it.isWellFormed() }
    }
  }
}
