package local.mornimane.manhwavault.offline.host

import expo.modules.kotlin.exception.CodedException

/**
 * Unknown reason passed to ensureRunning.
 */
internal class InvalidEnsureReasonException(reason: String) :
    CodedException("ERR_OFFLINE_HOST_REASON", "Unknown ensureRunning reason: $reason", null)
