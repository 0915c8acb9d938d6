package local.mornimane.manhwavault.offline.contracts

/**
 * Result of fetching one [PageJob].
 */
sealed interface PageOutcome {
    /**
     * The page was published as [fileName].
     */
    data class Stored(
        val fileName: String,
        val bytes: Long,
        val width: Int,
        val height: Int,
        val durationMs: Long,
        /** True when this file had already been published. */
        val duplicated: Boolean
    ) : PageOutcome

    /**
     * The page was not published. [retryAfterMs] carries a Retry-After value when there was one.
     */
    data class Failed(
        val errorClass: ErrorClass,
        val httpStatus: Int?,
        val retryAfterMs: Long?,
        val message: String
    ) : PageOutcome
}
