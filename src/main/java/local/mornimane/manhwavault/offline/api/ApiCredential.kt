/*
 * Holds the credential attached to one request as an OkHttp tag. Each variant records its owner,
 * and toString leaves out the secret so logs do not show it.
 */
package local.mornimane.manhwavault.offline.api

sealed class ApiCredential {
    abstract val owner: String

    data class EngineToken(
        override val owner: String,
        val token: String,
    ) : ApiCredential() {
        override fun toString(): String = "EngineToken(owner=$owner)"
    }

    data class Borrowed(
        override val owner: String,
        val accessToken: String,
    ) : ApiCredential() {
        override fun toString(): String = "Borrowed(owner=$owner)"
    }

    companion object {
        /**
         * ApiAuthInterceptor sets and strips these header names.
         */
        const val API_KEY_HEADER = "apikey"
        const val ENGINE_TOKEN_HEADER = "X-MV-Engine-Token"
        const val AUTHORIZATION_HEADER = "Authorization"
    }
}
