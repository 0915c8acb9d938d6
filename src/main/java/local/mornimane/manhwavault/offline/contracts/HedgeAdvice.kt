package local.mornimane.manhwavault.offline.contracts

/** Verdict on whether and how to hedge a running download. */
sealed interface HedgeAdvice {
    /**
     * None alone carries no reason; the other verdicts each carry a reason string.
     */
    data object None : HedgeAdvice
    data class HedgeRelease(
        val target: ReleaseRef?,
        val preferSource: String?,
        val switchInsteadOfHedge: Boolean,
        val reason: String,
    ) : HedgeAdvice
    data class ReResolveSame(val reason: String) : HedgeAdvice
}
