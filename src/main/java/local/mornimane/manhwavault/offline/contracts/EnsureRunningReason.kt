package local.mornimane.manhwavault.offline.contracts

/** Lý do gọi cửa foreground. */
enum class EnsureRunningReason(override val wire: String) : WireEnum {
  /**
   * Each wire value is fixed here, so reordering constants keeps it.
   */
  TAP("tap"),
  APP_OPEN("app-open"),
  RESUME("resume"),
  AUTO("auto"),
}
