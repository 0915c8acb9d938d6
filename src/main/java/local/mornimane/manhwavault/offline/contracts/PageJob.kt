package local.mornimane.manhwavault.offline.contracts

import java.io.File

/**
 * One page download handed to the fetch side of the [PageRouter].
 */
data class PageJob(
    /** The owner that enqueued this page. */
    val owner: String,
    /** The queue lane this page belongs to. */
    val lane: Lane,
    /** Fully resolved URL of the page. */
    val url: String,
    /** Headers sent with the request for [url]. */
    val headers: Map<String, String>,
    /** Directory the page is published into. */
    val targetDir: File,
    /** Published file name stem. */
    val fileStem: String,
    /** Attempt key used to cancel a started transfer. */
    val attemptKey: String,
    /** Ordering key for the page. */
    val priorityKey: Long,
    /** Bytes reserved for this page before enqueueing. */
    val reservationBytes: Long
)
