package local.mornimane.manhwavault.offline.contracts

/**
 * What was just committed, with its wire name.
 */
enum class CommitKind(override val wire: String) : WireEnum {
    MANIFEST("manifest"),
    COVER("cover"),
    CHAPTER("chapter"),
    REPAIRED("repaired"),
    /**
     * Hyphenated wire name, so it differs from the constant's own name.
     */
    AWAITING_SOURCE("awaiting-source"),
    SERIES_STATE("series-state"),
}
