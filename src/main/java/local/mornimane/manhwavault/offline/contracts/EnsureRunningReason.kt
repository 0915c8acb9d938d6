package local.mornimane.manhwavault.offline.contracts

/** Why the foreground gate was called. */
enum class EnsureRunningReason(override val wire: String) : WireEnum {
  /**
   * Each wire value is fixed here, so reordering constants keeps it.
   */
  TAP("tap"),
  APP_OPEN("app-open"),
  RESUME("resume"),
  AUTO("auto"),
}
