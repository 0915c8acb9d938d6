/*
 * Holds the API settings. It parses the base address once and builds the User-Agent string.
 */
package local.mornimane.manhwavault.offline.api

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

data class ApiConfig(
    val apiBase: String,
    val anonKey: String,
    val appVersion: String,
) {
    val baseUrl: HttpUrl? by lazy {
        apiBase.trim().trimEnd('/').toHttpUrlOrNull()
    }

    val isUsable: Boolean
        get() = baseUrl != null && anonKey.isNotBlank()

    fun userAgent(fallbackVersion: String): String {
        // Blank appVersion falls back to fallbackVersion, then "0".
        val version = appVersion.trim().ifEmpty { fallbackVersion.trim().ifEmpty { "0" } }
        return "ManhwaVault/$version (Android)"
    }

    companion object {
        fun sameOrigin(url: HttpUrl, base: HttpUrl): Boolean = url.scheme == base.scheme &&
            url.host == base.host &&
            url.port == base.port
    }
}
