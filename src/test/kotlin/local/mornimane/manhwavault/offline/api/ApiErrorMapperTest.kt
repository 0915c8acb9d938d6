/*
 * Unit tests for ApiErrorMapper: forStatus turns a status, headers and body into an ErrorClass
 * with code, message and retry delay, and forException classifies transport failures from the
 * cancelled and network flags. NOW is passed to forStatus so an HTTP-date Retry-After resolves to
 * a fixed delay.
 */
package local.mornimane.manhwavault.offline.api

import java.io.IOException
import java.io.InterruptedIOException
import local.mornimane.manhwavault.offline.contracts.ErrorClass
import okhttp3.Headers.Companion.headersOf
import org.junit.Assert.assertEquals
import org.junit.Test

class ApiErrorMapperTest {

    private val none = headersOf()

    @Test
    fun statusesMapToTheClassesTheEngineActsOn() {
        fun map(status: Int, body: String = "") = ApiErrorMapper.forStatus(status, none, body, NOW)
        assertEquals(ErrorClass.AUTH_UNAVAILABLE, map(401).errorClass)
        // 403 stays AUTH_UNAVAILABLE even with the no-source code that turns a 404 into
        // AWAITING_SOURCE.
        assertEquals(ErrorClass.AUTH_UNAVAILABLE, map(403, """{"code":"no-source"}""").errorClass)
        val awaiting = map(404, """{"code":"no-source","message":"No source yet"}""")
        assertEquals(listOf<Any?>(ErrorClass.AWAITING_SOURCE, 404, "no-source", "No source yet"),
            listOf(awaiting.errorClass, awaiting.httpStatus, awaiting.code, awaiting.message))
        // A non-JSON body yields no message, so the message falls back to the status text.
        assertEquals(ErrorClass.RELEASE_PERMANENT, map(410, "<html>").errorClass)
        assertEquals("HTTP 410", map(410, "<html>").message)
        // Request timeout, too-early and server errors all count as transient.
        for (status in listOf(408, 425, 500, 502)) assertEquals(ErrorClass.HOST_TRANSIENT, map(status).errorClass)
    }

    @Test
    fun retryAfterIsReadAsSecondsOrAnHttpDate() {
        // Spaces around the value are trimmed: 120 s becomes 120_000 ms.
        val seconds = ApiErrorMapper.forStatus(429, headersOf("Retry-After", " 120 "), "", NOW)
        assertEquals(ErrorClass.HOST_TRANSIENT, seconds.errorClass)
        assertEquals(120_000L, seconds.retryAfterMs)
        // NOW is 2024-01-01T00:00:00Z; the date is 90 s later.
        val date = ApiErrorMapper.forStatus(503, headersOf("Retry-After", "Mon, 01 Jan 2024 00:01:30 GMT"), "", NOW)
        assertEquals(90_000L, date.retryAfterMs)
        // A permanent failure carries no retry delay.
        assertEquals(null, ApiErrorMapper.forStatus(404, headersOf("Retry-After", "5"), "", NOW).retryAfterMs)
    }

    @Test
    fun transportFailuresPreferCancelThenOfflineThenTransient() {
        val io = IOException("reset")
        // cancelled wins over the missing network.
        assertEquals(ErrorClass.CANCELLED, ApiErrorMapper.forException(io, hasValidatedNetwork = false, cancelled = true).errorClass)
        assertEquals(ErrorClass.DEVICE_OFFLINE, ApiErrorMapper.forException(io, hasValidatedNetwork = false, cancelled = false).errorClass)
        // With a validated network, an InterruptedIOException is transient and gets the timeout
        // code.
        val timeout = ApiErrorMapper.forException(InterruptedIOException("timeout"), hasValidatedNetwork = true, cancelled = false)
        assertEquals(ErrorClass.HOST_TRANSIENT to "timeout", timeout.errorClass to timeout.code)
    }

    private companion object {
        const val NOW = 1_704_067_200_000L
    }
}
