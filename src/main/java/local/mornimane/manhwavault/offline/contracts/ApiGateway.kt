/*
 * Declares server operations keyed by an owner string: features and auth state are plain calls,
 * while manifest, chapter-page and diagnostic requests suspend and return ApiResult.
 */
package local.mornimane.manhwavault.offline.contracts

interface ApiGateway {
    fun features(): Set<String>
    fun authState(owner: String): AuthState
    suspend fun offlineManifest(owner: String, seriesId: Long, variants: Boolean): ApiResult<ServerManifest>
    /**
     * The caller passes its own timeout in milliseconds for each chapter request.
     */
    suspend fun chapterPages(owner: String, chapterId: Long, choice: SourceChoice, timeoutMs: Long): ApiResult<ResolvedChapter>
    suspend fun postDiagnostic(owner: String, diagnostic: EngineDiagnostic): ApiResult<Unit>
}
