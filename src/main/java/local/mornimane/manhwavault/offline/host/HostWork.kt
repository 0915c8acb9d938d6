package local.mornimane.manhwavault.offline.host

import local.mornimane.manhwavault.offline.contracts.JobClass

/**
 * Имена и теги work-object'ов офлайн-хоста.
 */
object HostWork {
    /** Имя work-object'а пользовательских запусков. */
    const val USER = "mv.offline.user"

    /** Имя work-object'а авто-запусков. */
    const val AUTO = "mv.offline.auto"

    /** Имя work-object'а повторов. */
    const val RETRY = "mv.offline.retry"

    /** Имя work-object'а продолжений. */
    const val CONTINUATION = "mv.offline.cont"

    /** Общий тег work-object'ов. */
    const val TAG = "mv.offline"

    /** Ключ input-Data с именем work-object'а. */
    const val INPUT_WORK_NAME = "mv.workName"

    /** Устаревшее имя work-object'а. */
    const val LEGACY = "MANHWA_VAULT_OFFLINE_DOWNLOAD"

    /** Пользовательские классы job'ов. */
    val USER_CLASSES = setOf(JobClass.MANUAL, JobClass.SAMPLE)

    /** Все классы job'ов. */
    val ALL_CLASSES = JobClass.entries.toSet()

    /** Имена work-object'ов передачи: user, continuation, retry. */
    val TRANSFER_NAMES = listOf(USER, CONTINUATION, RETRY)

}
