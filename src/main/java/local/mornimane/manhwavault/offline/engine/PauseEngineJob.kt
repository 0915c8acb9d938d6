package local.mornimane.manhwavault.offline.engine

/**
 * seriesId may be null and is passed to pause unchanged.
 */
suspend fun pauseEngineJob(module: OfflineEngineModule, owner: String, seriesId: Long?) {
    module.engine().pause(owner, seriesId)
}
