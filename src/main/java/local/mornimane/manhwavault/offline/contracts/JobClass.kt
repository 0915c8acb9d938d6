package local.mornimane.manhwavault.offline.contracts

/**
 * Each job class maps to the lane of the same name; adding a constant needs a lane branch.
 */
enum class JobClass(override val wire: String) : WireEnum {
    MANUAL("manual"), SAMPLE("sample"), REPAIR("repair"), AUTO("auto");

    /** The kernel lane this job class runs in. */
    val lane: Lane
        get() = when (this) {
            MANUAL -> Lane.MANUAL
            SAMPLE -> Lane.SAMPLE
            REPAIR -> Lane.REPAIR
            AUTO -> Lane.AUTO
        }
}
