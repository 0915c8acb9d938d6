package local.mornimane.manhwavault.offline.router

import java.io.Closeable

/**
 * The map from `headers()` holds one value per name. `abort` stops the body, and `close` releases
 * the response.
 */
interface TransportResponse : Closeable {
    val status: Int
    val contentLength: Long?
    /** Raw media type as sent. */
    val contentType: String?

    /** `null` when the origin sent no such header. */
    fun header(name: String): String?

    /** All response headers. */
    fun headers(): Map<String, String>

    /** Body bytes into [buffer]; returns the count read. */
    suspend fun read(buffer: ByteArray): Int

    /** Stop the body transfer now. */
    fun abort()
}
