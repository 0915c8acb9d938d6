/*
 * Turns one page-download failure signal into a PageFailureVerdict, or into null when the signal
 * shows no failure. classify picks one of three private classifiers by signal variant, and each
 * builds its result through verdict. They share only the injected policy, whose transfer limits
 * bound page size, and families, which decides whether a host belongs to a MangaDex family. The
 * companion holds stateless helpers for header lookup, media-type normalisation, challenge
 * detection, Retry-After parsing and mapping a Throwable to the PageExceptionKind values that
 * classifyException branches on.
 */
package local.mornimane.manhwavault.offline.router

import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlin.math.max

import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy

/**
 * Classifies failures of a page download (exception, HTTP response, received body)
 * into a [PageFailureVerdict].
 */
public class ErrorClassifier(
    private val policy: OfflinePolicy,
    private val families: HostFamilies,
) {
    /**
     * The when has no else branch, so adding a new signal variant stops compilation until it is
     * handled here.
     */
    public fun classify(signal: PageFailureSignal): PageFailureVerdict? = when (signal) {
        is PageFailureSignal.Thrown -> classifyException(signal)
        is PageFailureSignal.Response -> classifyResponse(signal)
        is PageFailureSignal.Body -> classifyBody(signal)
    }

    /**
     * Order matters: cancellation and ENOSPC win even without a validated network, while a timeout
     * without one becomes DEVICE_OFFLINE and sets neither throttle nor hardStall.
     */
    private fun classifyException(signal: PageFailureSignal.Thrown): PageFailureVerdict = when {
        signal.kind == PageExceptionKind.CANCELLED -> verdict(ErrorClass.CANCELLED, "cancelled")
        signal.kind == PageExceptionKind.ENOSPC -> verdict(ErrorClass.DISK_FULL, "enospc")
        // Without a validated network, a failed connection does not mean a broken host.
        !signal.networkValidated ->
            verdict(ErrorClass.DEVICE_OFFLINE, "no-validated-network")
        // Timeout: a transient host error, with throttle and hard stall.
        signal.kind == PageExceptionKind.READ_TIMEOUT ||
            signal.kind == PageExceptionKind.CALL_TIMEOUT ->
            verdict(
                ErrorClass.HOST_TRANSIENT,
                signal.kind.wire,
                throttle = true,
                hardStall = true,
            )
        else -> verdict(ErrorClass.HOST_TRANSIENT, signal.kind.wire)
    }

    private fun classifyResponse(signal: PageFailureSignal.Response): PageFailureVerdict? {
        val status = signal.status
        val challengeMitigated = headerValue(signal.headers, "cf-mitigated")
            ?.trim()
            ?.lowercase() == "challenge"
        // The body check ignores leading whitespace, so a prefix such as "  <!DOCTYPE" counts as
        // HTML even when the content type is missing or wrong.
        val htmlResponse = mediaType(signal.contentType) == "text/html" ||
            signal.bodyPrefix.trimStart().startsWith("<")
        // Challenge detection runs before any status check, so a 200, 403 or 503 that carries a
        // challenge page is always SOURCE_BLOCKED.
        return when {
            // The cf-mitigated header outranks the rest of the response.
            challengeMitigated ->
                verdict(ErrorClass.SOURCE_BLOCKED, "cf-mitigated")
            (htmlResponse && looksLikeChallengeBody(signal.bodyPrefix)) ->
                verdict(ErrorClass.SOURCE_BLOCKED, "challenge-body")
            // 408 and 425 are transient but never set throttle.
            status == 429 || status == 503 || status == 408 || status == 425 ||
                status in 500..599 ->
                // Rate limit and 5xx: a transient host error; only 429 and 503
                // trigger the throttle.
                verdict(
                    ErrorClass.HOST_TRANSIENT,
                    "http-$status",
                    status == 429 || status == 503,
                )
            // On a MangaDex family a 404 or 410 means TOKEN_EXPIRED, the same split as the 403
            // branch below.
            status == 404 || status == 410 -> {
                val family = families.familyOfHost(signal.host)
                if (families.isMangadexFamily(family)) {
                    verdict(ErrorClass.TOKEN_EXPIRED, "http-$status")
                } else {
                    verdict(ErrorClass.RELEASE_PERMANENT, "http-$status")
                }
            }
            // 403 on a MangaDex family means an expired token; elsewhere a permanent rejection.
            status == 403 -> {
                val family = families.familyOfHost(signal.host)
                if (families.isMangadexFamily(family)) {
                    verdict(ErrorClass.TOKEN_EXPIRED, "http-$status")
                } else {
                    verdict(ErrorClass.RELEASE_PERMANENT, "http-$status")
                }
            }
            // Reached only by 4xx codes not matched above, for example 401 or 451, and these are
            // permanent.
            status in 400..499 ->
                verdict(ErrorClass.RELEASE_PERMANENT, "http-$status")
            // A 2xx response is a failure only for a rejected content type or an announced size
            // over pageMaxBytes. Statuses outside every listed range, such as 304, fall to the
            // else branch as HOST_TRANSIENT.
            status in 200..299 -> {
                if (!contentTypeAccepted(signal.contentType)) {
                    verdict(ErrorClass.INVALID_IMAGE, "content-type")
                } else {
                    // Checks the announced size, before classifyBody checks the body:
                    // an oversize page is rejected without reading the stream.
                    val advertised = signal.contentLength
                    // A missing Content-Length skips this check, leaving size enforcement to
                    // classifyBody.
                    if (advertised != null && advertised > policy.transfer.pageMaxBytes) {
                        verdict(ErrorClass.INVALID_IMAGE, "too-large")
                    } else {
                        null
                    }
                }
            }
            else -> verdict(ErrorClass.HOST_TRANSIENT, "http-$status")
        }
    }

    /**
     * Checks run in order: too-large, truncated, too-small, header. With contentLength 5000 and
     * 3000 bytes received the result is "truncated" even if 3000 is below minImageBytes. Receiving
     * more bytes than announced is also reported as "truncated".
     */
    private fun classifyBody(signal: PageFailureSignal.Body): PageFailureVerdict? {
        val t = policy.transfer
        return when {
            signal.bytesReceived > t.pageMaxBytes ->
                verdict(ErrorClass.INVALID_IMAGE, "too-large")
            signal.contentLength != null &&
                signal.bytesReceived != signal.contentLength ->
                // The connection closed before the announced content length was reached.
                verdict(ErrorClass.HOST_TRANSIENT, "truncated")
            signal.bytesReceived < t.minImageBytes ->
                verdict(ErrorClass.INVALID_IMAGE, "too-small")
            !signal.headerParsed ->
                verdict(ErrorClass.INVALID_IMAGE, "unparseable-header")
            else -> null
        }
    }

    /**
     * throttle and hardStall default to false, so only callers that pass them set either flag.
     */
    private fun verdict(
        errorClass: ErrorClass,
        reason: String,
        throttle: Boolean = false,
        hardStall: Boolean = false,
    ) = PageFailureVerdict(
        errorClass = errorClass,
        throttle = throttle,
        hardStall = hardStall,
        reason = reason,
    )

    public companion object {
        // Markers are compared with a lowercased body prefix, so each marker must stay lowercase
        // to ever match.
        private val CHALLENGE_MARKERS = listOf(
            "cf-chl",
            "challenge-platform",
            "<title>just a moment",
            "attention required! | cloudflare",
            "cf_chl_opt",
        )

        private val REJECTED_CONTENT_TYPES =
            setOf("text/html", "application/json", "text/plain")

        // At most nine digits, so 999999999 seconds times 1000 still fits in a Long.
        private val DELTA_SECONDS = Regex("^[0-9]{1,9}$")
        private val HAS_LETTER = Regex("[A-Za-z]")

        public fun headerValue(
            headers: Map<String, String>,
            name: String,
        ): String? = headers.entries
            .firstOrNull { it.key.equals(name, ignoreCase = true) }
            ?.value

        // For example "Text/HTML; charset=utf-8" gives "text/html", and a blank value or one
        // starting with ';' gives null.
        public fun mediaType(contentType: String?): String? = contentType
            ?.substringBefore(';')
            ?.trim()
            ?.lowercase()
            ?.ifEmpty { null }

        /** true = accepted, false = rejected as INVALID_IMAGE. null means accepted. */
        public fun contentTypeAccepted(contentType: String?): Boolean {
            val type = mediaType(contentType) ?: return true // no announced type: accepted
            // For example "image/webp" is accepted and "application/json; charset=utf-8" is
            // rejected.
            return type !in REJECTED_CONTENT_TYPES
        }

        public fun looksLikeChallengeBody(bodyPrefix: String): Boolean {
            val lowered = bodyPrefix.lowercase()
            return CHALLENGE_MARKERS.any { it in lowered }
        }

        // Returns a delay in ms, not a timestamp: "120" gives 120000. A value with no letter that
        // is not plain digits, such as "-5" or "1.5", gives null.
        public fun parseRetryAfterMs(value: String?, nowMs: Long): Long? {
            if (value == null) return null
            val trimmed = value.trim()
            if (DELTA_SECONDS.matches(trimmed)) return trimmed.toLong() * 1_000L
            if (HAS_LETTER.containsMatchIn(trimmed).not()) return null
            // A new formatter per call avoids sharing a SimpleDateFormat, which is not
            // thread-safe. The pattern expects an HTTP-date such as "Sun, 06 Nov 1994 08:49:37
            // GMT".
            val formatter = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                .apply {
                    timeZone = TimeZone.getTimeZone("GMT")
                    // Lenient mode would accept malformed dates.
                    isLenient = false
                }
            val pos = ParsePosition(0)
            val parsed = formatter.parse(trimmed, pos) ?: return null
            // The whole string must be consumed, so trailing text after a valid date gives null.
            if (pos.index != trimmed.length) return null
            // A date already in the past gives 0, not a negative delay.
            return max(0L, parsed.time - nowMs)
        }

        // Only the first five throwables of the cause chain are joined, so an ENOSPC message
        // nested deeper is not seen.
        public fun exceptionKind(error: Throwable): PageExceptionKind {
            if (error is CancellationException) return PageExceptionKind.CANCELLED
            val walked = generateSequence<Throwable>(error) { it.cause }
                .take(5)
                .mapNotNull { it.message }
                .joinToString(" ")
            // The disk-full check comes before the type checks, so an IOException whose cause says
            // "No space left on device" maps to ENOSPC.
            return when {
                "ENOSPC" in walked || walked.contains("No space left", ignoreCase = true) ->
                    PageExceptionKind.ENOSPC
                // SocketTimeoutException extends InterruptedIOException, so it must be tested
                // before the InterruptedIOException branch or it would map there.
                error is SocketTimeoutException -> PageExceptionKind.READ_TIMEOUT
                error is UnknownHostException -> PageExceptionKind.UNKNOWN_HOST
                error is InterruptedIOException ->
                    if (error.message?.contains("timeout", ignoreCase = true) == true) {
                        PageExceptionKind.CALL_TIMEOUT
                    } else {
                        PageExceptionKind.IO
                    }
                // Only a SocketException whose message contains "reset" becomes RESET; other
                // socket errors become IO.
                error is SocketException ->
                    if (error.message?.contains("reset", ignoreCase = true) == true) {
                        PageExceptionKind.RESET
                    } else {
                        PageExceptionKind.IO
                    }
                error is IOException -> PageExceptionKind.IO
                // A non-IO error is treated as IO.
                else -> PageExceptionKind.IO
            }
        }
    }
}
