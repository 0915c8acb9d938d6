package local.mornimane.manhwavault.offline.contracts

/**
 * Pixel size of one page, as the server reports it.
 */
data class PageDim(val width: Int, val height: Int)
