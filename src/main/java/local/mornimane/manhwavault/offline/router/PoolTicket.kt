package local.mornimane.manhwavault.offline.router

import java.util.concurrent.atomic.AtomicBoolean

import local.mornimane.manhwavault.offline.contracts.Lane

/**
 * A granted fetch slot on [lane] for the host family [keys]; [released]
 * records whether it has been given back.
 */
class PoolTicket internal constructor(
  val lane: Lane,
  val keys: HostFamilyKeys,
  val duplicate: Boolean,
  internal val probe: Boolean,
) {
  /**
   * Atomic so threads that read or update the released state concurrently see a consistent value;
   * it starts false.
   */
  internal val released = AtomicBoolean(false)
}
