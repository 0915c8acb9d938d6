/*
 * Image formats each carry a wire name and a file extension, and a format can be looked up from an
 * extension regardless of its case.
 */
package local.mornimane.manhwavault.offline.router

/** Image formats with their wire name and file extension. */
enum class ImageFormat(val wire: String, val extension: String) {
    AVIF("avif", "avif"),
    GIF("gif", "gif"),
    HEIC("heic", "heic"),
    JPEG("jpeg", "jpg"),
    PNG("png", "png"),
    WEBP("webp", "webp"),
    ;

    companion object {
        /**
         * Keyed by extension, so JPEG sits under "jpg"; the added entry makes "jpeg" resolve to
         * JPEG too.
         */
        private val byExtension: Map<String, ImageFormat> =
            entries.associateBy { it.extension } + ("jpeg" to JPEG)

        /**
         * Lowercasing lets "PNG" match; an unlisted extension gives null.
         */
        fun fromExtension(extension: String): ImageFormat? = byExtension[extension.lowercase()]
    }
}
