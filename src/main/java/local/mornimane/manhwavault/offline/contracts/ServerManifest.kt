/*
 * Keeps series and chapter JSON text beside a typed chapter list, a favourite flag and feature
 * names.
 */
package local.mornimane.manhwavault.offline.contracts

data class ServerManifest(
    val seriesJson: String,
    val chaptersJson: String,
    val availableTotal: Int,
    val isFavorite: Boolean,
    val chapters: List<ManifestChapter>,
    val features: Set<String>,
)
