/*
 * Identifies one page job by attempt key, family, lane and series.
 */
package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.Lane

data class PageTicket(val attemptKey: String, val family: String, val lane: Lane, val series: SeriesKey)
