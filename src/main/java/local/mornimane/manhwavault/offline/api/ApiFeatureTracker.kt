package local.mornimane.manhwavault.offline.api

/** The API features the server announced in its last Ok pages or manifest response. */
internal class ApiFeatureTracker(private val store: EngineAuthStore) {
    fun features(): Set<String> = store.features()

    /** A response's list replaces the stored one; the store skips the write when nothing changed. */
    fun onResponse(features: Set<String>) {
        store.setFeatures(features)
    }
}
