/*
 * Names each state a series can be in, pairing every constant with the string returned by its
 * WireEnum wire property.
 */
package local.mornimane.manhwavault.offline.contracts

/** Engine state of a series; wire is lowercase-hyphen. */
enum class EngineSeriesState(override val wire: String) : WireEnum {
  QUEUED("queued"),
  PLANNING("planning"),
  RESOLVING("resolving"),
  DOWNLOADING("downloading"),
  WAITING_NETWORK("waiting-network"),
  WAITING_WIFI("waiting-wifi"),
  WAITING_RETRY("waiting-retry"),
  WAITING_APP("waiting-app"),
  /**
   * Pausing by the user and pausing for storage are separate states.
   */
  PAUSED_USER("paused-user"),
  PAUSED_STORAGE("paused-storage"),
  STOPPED_BY_USER("stopped-by-user"),
  DONE("done"),
  ERROR("error"),
}
