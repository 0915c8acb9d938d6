package local.mornimane.manhwavault.offline.router

import local.mornimane.manhwavault.offline.contracts.ErrorClass

/**
 * Thrown when a pool ticket cannot be granted. Structured information lives
 * on [errorClass] and the optional [retryAfterMs]; [message] is free-form.
 */
class PoolRejected(
  val errorClass: ErrorClass,
  val retryAfterMs: Long?,
  message: String,
) : Exception(message)
