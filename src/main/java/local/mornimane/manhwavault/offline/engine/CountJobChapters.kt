package local.mornimane.manhwavault.offline.engine

/** 該批任務的章節總數。 */
internal fun countJobChapters(jobs: List<JobRow>, engine: OfflineEngineImpl): Int =
    jobs.sumOf { engine.core.state.chapterCount(it.key) }
