/*
 * Identifies a series per owner; data-class equality lets it serve as a map key.
 */
package local.mornimane.manhwavault.offline.engine

data class SeriesKey(val owner: String, val seriesId: Long)
