package local.mornimane.manhwavault.offline.engine

/** Total number of chapters of the given jobs. */
internal fun countJobChapters(jobs: List<JobRow>, engine: OfflineEngineImpl): Int =
    jobs.sumOf { engine.core.state.chapterCount(it.key) }
