/*
 * Events reported during a reader session: a page became ready or failed, or the release in use
 * was degraded or switched, each tied to its session by sessionId.
 */
package local.mornimane.manhwavault.offline.router

import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.ReleaseRef

sealed interface ReaderEvent {
    /**
     * Declared on the interface, so any event can be matched to its session without checking its
     * variant.
     */
    val sessionId: String
    /**
     * The overrideRelease field is null by default, when no release is given.
     */
    data class PageReady(
        override val sessionId: String,
        val index: Int,
        val fileUri: String,
        val width: Int,
        val height: Int,
        val overrideRelease: ReleaseRef? = null,
    ) : ReaderEvent
    data class PageFailed(
        override val sessionId: String,
        val index: Int,
        val errorClass: ErrorClass,
        val willRetry: Boolean,
    ) : ReaderEvent
    data class ReleaseDegraded(
        override val sessionId: String,
        val suggested: ReleaseRef,
        val reason: String,
    ) : ReaderEvent
    data class ReleaseSwitched(
        override val sessionId: String,
        val session: ReaderSessionView,
        val reason: String,
    ) : ReaderEvent
}
