package local.mornimane.manhwavault.offline.router

/**
 * Runs the block directly in the caller's coroutine, with no new scope.
 */
internal suspend fun selectReleaseBlock(block: suspend () -> Unit) {
  block()
}
