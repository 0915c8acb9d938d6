package local.mornimane.manhwavault.offline.router

/**
 * Process-global handle to the installed [PageRouterImpl] instance;
 * [current] is `null` until [install] has been called.
 */
object PageRouterRegistry {
  /**
   * Volatile makes an install on one thread visible to readers on other threads; a later install
   * replaces an earlier one.
   */
  @Volatile
  var current: PageRouterImpl? = null
    private set

  fun install(router: PageRouterImpl) {
    current = router
  }
}
