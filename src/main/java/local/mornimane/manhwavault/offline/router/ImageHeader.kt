package local.mornimane.manhwavault.offline.router

/** Dimensions and format of an image. */
data class ImageHeader(val width: Int, val height: Int, val format: ImageFormat)
