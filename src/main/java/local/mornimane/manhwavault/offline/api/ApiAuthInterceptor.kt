/*
 * Adds the API key, JSON Accept, User-Agent and at most one per-request credential, but only to
 * requests whose scheme, host and port match the configured base URL. Credential headers are
 * stripped from every other request. The config function runs on every request, so it always uses
 * the current settings. The credential comes from the request's ApiCredential tag.
 */
package local.mornimane.manhwavault.offline.api

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class ApiAuthInterceptor(
    private val config: () -> ApiConfig?,
    private val fallbackVersion: String,
) : Interceptor {
    /**
     * IOExceptions pass through unchanged. A RuntimeException is rewrapped as an IOException whose
     * message names only the exception class.
     */
    override fun intercept(chain: Interceptor.Chain): Response = try {
        authorize(chain)
    } catch (error: IOException) {
        throw error
    } catch (error: RuntimeException) {
        throw IOException("API request failed before it was sent: ${error.javaClass.simpleName}", error)
    }

    private fun authorize(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val apiConfig = config()
        val baseUrl = apiConfig?.baseUrl
        val request = original.newBuilder()

        // A null config or an unparsable base URL counts as a different origin, and the request is
        // sent without any credential headers.
        val sameOrigin = apiConfig != null && baseUrl != null && ApiConfig.sameOrigin(original.url, baseUrl)
        if (!sameOrigin) {
            // Never leak credentials to other origins.
            request
                .removeHeader(ApiCredential.ENGINE_TOKEN_HEADER)
                .removeHeader(ApiCredential.AUTHORIZATION_HEADER)
                .removeHeader(ApiCredential.API_KEY_HEADER)
            return chain.proceed(request.build())
        }

        // Engine-token and Authorization headers that callers set are cleared here, so only the
        // tag decides which credential is sent.
        request
            .header(ApiCredential.API_KEY_HEADER, apiConfig.anonKey)
            .header("Accept", "application/json")
            .header("User-Agent", apiConfig.userAgent(fallbackVersion))
            .removeHeader(ApiCredential.ENGINE_TOKEN_HEADER)
            .removeHeader(ApiCredential.AUTHORIZATION_HEADER)

        // With no tag, only the API key is sent.
        when (val credential = original.tag(ApiCredential::class.java)) {
            is ApiCredential.EngineToken -> request.header(ApiCredential.ENGINE_TOKEN_HEADER, credential.token)
            is ApiCredential.Borrowed -> request.header(ApiCredential.AUTHORIZATION_HEADER, "Bearer ${credential.accessToken}")
            null -> Unit
        }
        return chain.proceed(request.build())
    }
}
