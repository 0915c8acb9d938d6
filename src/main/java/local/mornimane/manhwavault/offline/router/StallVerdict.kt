package local.mornimane.manhwavault.offline.router

/**
 * NONE and HARD are the only verdicts whose `soft` is false. `wire` is a fixed lowercase token.
 */
enum class StallVerdict(val wire: String) {
    NONE("none"),
    /** Soft: no response headers inside the lane's TTFB expectation. */
    TTFB("ttfb"),
    /** Soft: headers arrived but no progress inside the soft window. */
    NO_PROGRESS("no-progress"),
    /** Soft: far past the expected transfer time yet under half received. */
    SLOW_PAGE("slow-page"),
    /** Hard backstop. */
    HARD("hard"),
    ;

    /** True for the soft verdicts. */
    val soft: Boolean get() = this == TTFB || this == NO_PROGRESS || this == SLOW_PAGE
}
