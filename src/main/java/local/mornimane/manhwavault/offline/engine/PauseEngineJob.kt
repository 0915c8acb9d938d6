package local.mornimane.manhwavault.offline.engine

/**
 * l may be null and is passed to pause unchanged.
 */
suspend fun pauseEngineJob(module: OfflineEngineModule, s: String, l: Long?) {
    module.engine().pause(s, l)
}
