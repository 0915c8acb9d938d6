package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.JobClass
import local.mornimane.manhwavault.offline.contracts.Lane

/**
 * Lane and class of the work on a chapter: a chapter with a repair goes to repair,
 * otherwise it follows the job class.
 */
fun laneOf(job: JobRow, chapter: ChapterRow?): Lane =
    if (chapter?.repair != null) Lane.REPAIR else job.jobClass.lane

/**
 * Same rule as laneOf: a chapter with repair overrides the job class, and a null chapter falls
 * back to the job.
 */
fun classOf(job: JobRow, chapter: ChapterRow?): JobClass =
    if (chapter?.repair != null) JobClass.REPAIR else job.jobClass
