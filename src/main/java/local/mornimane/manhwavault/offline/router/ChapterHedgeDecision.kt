/*
 * Result of a chapter hedge check: hedge toward or switch to another release, do nothing, or
 * resolve the same chapter again, each with a reason.
 */
package local.mornimane.manhwavault.offline.router

import local.mornimane.manhwavault.offline.contracts.ReleaseRef

sealed interface ChapterHedgeDecision {
    data class Hedge(
        val target: ReleaseRef,
        val preferSource: String,
        val switchInsteadOfHedge: Boolean,
        val reason: String,
    ) : ChapterHedgeDecision

    data class None(val reason: String) : ChapterHedgeDecision

    data class ReResolveSame(val reason: String) : ChapterHedgeDecision
}
