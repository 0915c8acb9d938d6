package local.mornimane.manhwavault.offline.router

/**
 * A normalized failure observation. Exactly one of three sources:
 *  - [Thrown]: what a thrown exception signals about reachability,
 *  - [Body]: observing the first bytes of a response body,
 *  - [Response]: a normalized view of an HTTP response.
 */
sealed interface PageFailureSignal {

    /**
     * The body bytes received and whether the header-valid predicate passed.
     */
    data class Body(
        val contentLength: Long?,
        val bytesReceived: Long,
        val headerParsed: Boolean,
    ) : PageFailureSignal

    /**
     * A normalized view of an HTTP response. [bodyPrefix] carries the first
     * bytes of the body.
     */
    data class Response(
        val status: Int,
        val host: String,
        val headers: Map<String, String>,
        val contentType: String?,
        /** Declared `Content-Length` in bytes, kept as a 64-bit `Long`. */
        val contentLength: Long?,
        val bodyPrefix: String,
    ) : PageFailureSignal

    /** A thrown transport exception, classified by kind. */
    data class Thrown(
        val kind: PageExceptionKind,
        /** Whether the network was reported as validated. */
        val networkValidated: Boolean,
    ) : PageFailureSignal
}
