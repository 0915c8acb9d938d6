package local.mornimane.manhwavault.offline.host

import local.mornimane.manhwavault.offline.contracts.JobClass

/**
 * Names and tags of the offline host's WorkManager work.
 */
object HostWork {
    /** Unique work name of user runs. */
    const val USER = "mv.offline.user"

    /** Unique work name of auto-update runs. */
    const val AUTO = "mv.offline.auto"

    /** Unique work name of retries. */
    const val RETRY = "mv.offline.retry"

    /** Unique work name of continuations. */
    const val CONTINUATION = "mv.offline.cont"

    /** Tag shared by all of this work. */
    const val TAG = "mv.offline"

    /** Input data key holding the unique work name. */
    const val INPUT_WORK_NAME = "mv.workName"

    /** Legacy unique work name. */
    const val LEGACY = "MANHWA_VAULT_OFFLINE_DOWNLOAD"

    /** Job classes started by the user. */
    val USER_CLASSES = setOf(JobClass.MANUAL, JobClass.SAMPLE)

    /** All job classes. */
    val ALL_CLASSES = JobClass.entries.toSet()

    /** Unique names of transfer work: user, continuation, retry. */
    val TRANSFER_NAMES = listOf(USER, CONTINUATION, RETRY)

}
