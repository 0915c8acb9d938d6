package local.mornimane.manhwavault.offline.router

/**
 * Network layer that executes a single [TransportRequest] for
 * [PageRouterImpl].
 */
interface PageTransport {
  /**
   * Suspends for the whole request; callers must call it from a coroutine.
   */
  suspend fun execute(request: TransportRequest): TransportResponse
}
