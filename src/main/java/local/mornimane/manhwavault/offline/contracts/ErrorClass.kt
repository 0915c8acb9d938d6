/*
 * Gives each engine error class a fixed wire string, which is the constant name lowercased with
 * underscores turned into hyphens.
 */
package local.mornimane.manhwavault.offline.contracts

/** Error classes of the engine. */
enum class ErrorClass(override val wire: String) : WireEnum {
  DEVICE_OFFLINE("device-offline"),
  HOST_TRANSIENT("host-transient"),
  STALL("stall"),
  TOKEN_EXPIRED("token-expired"),
  SOURCE_BLOCKED("source-blocked"),
  RELEASE_PERMANENT("release-permanent"),
  INVALID_IMAGE("invalid-image"),
  DISK_FULL("disk-full"),
  AUTH_UNAVAILABLE("auth-unavailable"),
  AWAITING_SOURCE("awaiting-source"),
  CANCELLED("cancelled"),
}
