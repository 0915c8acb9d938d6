package local.mornimane.manhwavault.offline.host

import local.mornimane.manhwavault.offline.contracts.JsonNumber
import local.mornimane.manhwavault.offline.contracts.JsonObject
import local.mornimane.manhwavault.offline.contracts.MiniJson

/**
 * The number of committed chapters in a cache snapshot: the sum of every series'
 * `committedChapters` field, where a missing or non-numeric field counts as 0.
 */
internal object CommittedCount {
    /** 0 for a blank or malformed document, or one without a `series` object. */
    fun of(snapshotJson: String): Int {
        if (snapshotJson.isBlank()) return 0
        return try {
            // A root that is not an object reads as 0. A parse failure thrown as
            // IllegalArgumentException is caught below and also reads as 0.
            val root = MiniJson.parse(snapshotJson) as? JsonObject ?: return 0
            val series = root["series"] as? JsonObject ?: return 0
            // Long.toInt keeps only the low 32 bits, so a count outside the Int range wraps rather
            // than clamps.
            series.fields.values
                .sumOf { ((it as? JsonObject)?.get("committedChapters") as? JsonNumber)?.toLongOrNull()?.toInt() ?: 0 }
        } catch (error: IllegalArgumentException) {
            0
        }
    }
}
