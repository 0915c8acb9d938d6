package local.mornimane.manhwavault.offline.api

import local.mornimane.manhwavault.offline.contracts.SourceChoice
import okhttp3.HttpUrl

/**
 * Pure URL builders for the read API: no I/O, no state. The base URL's path (if any)
 * is kept; segments are appended with proper encoding.
 */
internal object ApiRoutes {

    const val QUALITY: String = "data"
    const val MAX_EXCLUDE_RELEASES: Int = 32

    const val MANIFEST_CHAPTER_LIMIT: Int = 10_000

    const val RENEW_PATH: String = "api/offline/engine-token/renew"
    const val DIAGNOSTICS_PATH: String = "api/offline-diagnostics"

    fun chapterPages(base: HttpUrl, chapterId: Long, choice: SourceChoice): HttpUrl = base.newBuilder()
        .addPathSegments("api/chapters/$chapterId/pages")
        .addQueryParameter("quality", QUALITY)
        .apply {
            // A zero or negative release id adds no parameter at all.
            choice.preferRelease?.takeIf { it > 0L }?.let { addQueryParameter("prefer_release", it.toString()) }
            normalizedSource(choice.preferSource)?.let { addQueryParameter("prefer_source", it) }
            if (choice.releaseOnly) addQueryParameter("release_only", "1")
            // Non-positive ids are dropped, and sorting and deduping make the same exclusions give
            // the same URL. The cap applies after sorting, so the 32 smallest ids are kept.
            choice.excludeReleases
                .filter { it > 0L }.distinct().sorted()
                .take(MAX_EXCLUDE_RELEASES)
                .forEach { addQueryParameter("exclude_release", it.toString()) }
            // Sources are deduped after normalizing, so " Foo" and "foo" count as one and blanks
            // drop out. This list has no cap.
            choice.excludeSources
                .mapNotNull(::normalizedSource).distinct().sorted()
                .forEach { addQueryParameter("exclude_source", it) }
            if (choice.fresh) addQueryParameter("fresh", "1")
        }
        .build()

    fun offlineManifest(base: HttpUrl, seriesId: Long, variants: Boolean): HttpUrl = base.newBuilder()
        .addPathSegments("api/series/$seriesId/offline-manifest")
        .addQueryParameter("chapter_limit", MANIFEST_CHAPTER_LIMIT.toString())
        .apply { if (variants) addQueryParameter("variants", "1") }
        .build()

    fun renew(base: HttpUrl): HttpUrl = base.newBuilder().addPathSegments(RENEW_PATH).build()

    fun diagnostics(base: HttpUrl): HttpUrl = base.newBuilder().addPathSegments(DIAGNOSTICS_PATH).build()

    /**
     * Trim, lowercase, null when empty. The normalized string is used for both the
     * query value and the dedupe of excluded sources.
     */
    fun normalizedSource(value: String?): String? = value?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
}
