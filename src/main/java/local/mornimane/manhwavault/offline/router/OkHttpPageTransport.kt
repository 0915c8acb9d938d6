package local.mornimane.manhwavault.offline.router

import java.io.InputStream
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * [PageTransport] backed by OkHttp, running blocking calls and body reads on
 * the supplied [io] dispatcher.
 *
 * Uses the supplied [base] client as-is; without one, builds its own client
 * with the connect / read / call timeouts from [OfflinePolicy]. When a socket
 * factory is passed to [rebuild], requests are routed through sockets from it.
 */
class OkHttpPageTransport(
    private val policy: OfflinePolicy,
    private val io: CoroutineDispatcher,
    base: OkHttpClient? = null,
    private val logger: RouterLogger = RouterLogger.NONE,
) : PageTransport {

    /**
     * The effective client: the supplied [base], or a client built with the
     * policy timeouts. Replaced by [rebuild].
     */
    @Volatile
    private var client: OkHttpClient = base ?: build(null)

    private fun build(socketFactory: SocketFactory?): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(policy.transfer.connectTimeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(policy.transfer.readTimeoutMs, TimeUnit.MILLISECONDS)
            .callTimeout(policy.transfer.callTimeoutMs, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .followRedirects(true)
            .followSslRedirects(true)
        // Without a factory, OkHttp's default sockets are used.
        if (socketFactory != null) {
            builder.socketFactory(socketFactory)
        }
        return builder.build()
    }

    /**
     * Rebuilds the transport's own client around the given socket factory,
     * then drains the prior client's pool. [client] is volatile so
     * interleaving with an in-flight `execute()` is safe.
     */
    fun rebuild(socketFactory: SocketFactory?) {
        // The prior client is captured before the swap so its pool can be drained after new
        // requests already go to the replacement.
        val prior = client
        client = build(socketFactory)
        evictQuietly(prior)
    }

    /** Best-effort eviction of pooled connections on the current client. */
    fun evictConnections() {
        evictQuietly(client)
    }

    private fun evictQuietly(target: OkHttpClient) {
        // Best-effort: an eviction failure is logged, never propagated.
        try {
            target.connectionPool.evictAll()
        } catch (e: RuntimeException) {
            logger.warn("connection pool eviction failed", e)
        }
    }

    override suspend fun execute(request: TransportRequest): TransportResponse {
        val builder = Request.Builder().url(request.url).get()
        for ((name, value) in request.headers) builder.addHeader(name, value)
        // The client is read once here, so a concurrent rebuild never splits one request across
        // two clients.
        val call = client.newCall(builder.build())
        // Cancelling the coroutine cancels the call, which unblocks the blocking execute.
        val response = abortOnCancellation(call::cancel) {
            withContext(io) { call.execute() } // blocking execute off the caller's thread
        }
        // The response is left open for streaming reads; the caller must close it.
        return OkHttpResponse(call, response, io)
    }

    private class OkHttpResponse(
        private val call: Call,
        private val response: Response,
        private val io: CoroutineDispatcher,
    ) : TransportResponse {
        private val body: ResponseBody? = response.body

        override val status: Int = response.code
        override val contentType: String? = response.header("Content-Type")
        /**
         * OkHttp reports -1 for an unknown length, which maps to null.
         */
        override val contentLength: Long? = body?.contentLength()?.takeIf { it >= 0 }

        /**
         * Lazy, so the body stream opens only on the first read; a missing body reads as end of
         * stream.
         */
        private val stream by lazy { body?.byteStream() }

        override fun header(name: String): String? = response.header(name)
        override fun headers(): Map<String, String> =
            response.headers.names().associateWithTo(LinkedHashMap()) { response.header(it).orEmpty() }

        override suspend fun read(buffer: ByteArray): Int {
            val stream = stream ?: return -1
            return withContext(io) { stream.read(buffer) } // -1 at end of stream
        }

        /**
         * Cancelling the call also fails a read that is blocked on the body.
         */
        override fun abort() = call.cancel()
        override fun close() = response.close()
    }
}
