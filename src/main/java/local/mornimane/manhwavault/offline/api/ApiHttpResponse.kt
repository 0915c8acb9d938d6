package local.mornimane.manhwavault.offline.api

import okhttp3.Headers

/** A fully read API response: status, headers and the body as text. */
internal class ApiHttpResponse(
    val status: Int,
    val headers: Headers,
    val body: String,
)
