package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.JobClass
import local.mornimane.manhwavault.offline.contracts.Lane

/**
 * Поток и класс работы над главой: глава с ремонтом идёт в ремонт,
 * иначе — по классу задания.
 */
fun laneOf(job: JobRow, chapter: ChapterRow?): Lane =
    if (chapter?.repair != null) Lane.REPAIR else job.jobClass.lane

/**
 * Same rule as laneOf: a chapter with repair overrides the job class, and a null chapter falls
 * back to the job.
 */
fun classOf(job: JobRow, chapter: ChapterRow?): JobClass =
    if (chapter?.repair != null) JobClass.REPAIR else job.jobClass
