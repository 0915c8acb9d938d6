package local.mornimane.manhwavault.offline.api

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * The module-boundary record for an engine token grant. Separate from
 * [EngineTokenGrant]: the grant's fields are `Long` (epoch ms), while this
 * record carries the epochs as `Double`.
 */
class EngineTokenGrantRecord : Record {
  /** The bearer token. */
  @Field val token: String = ""
  /** Token death (epoch ms, as a Double). */
  @Field var expiresAtMs: Double = 0.0
    /**
     * A Double holds whole epoch milliseconds exactly up to 2^53, far beyond any real timestamp.
     * Private setters keep Kotlin callers from changing the values.
     */
    private set
  /** Proactive re-login is due at this time (epoch ms). */
  @Field var renewAfterMs: Double = 0.0
    private set
  /** The session dies regardless of activity (epoch ms). */
  @Field var absoluteExpiresAtMs: Double = 0.0
    private set
}
