package local.mornimane.manhwavault.offline.host

/**
 * What a transfer worker run reports to WorkManager.
 */
enum class WorkerResult { SUCCESS, RETRY }
