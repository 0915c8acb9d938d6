/*
 * Converts bridge maps into job specs, submits them, and returns the accepted and rejected results
 * as plain maps.
 */
package local.mornimane.manhwavault.offline.engine

suspend fun submitEngineJobs(module: OfflineEngineModule, list: List<Map<*, *>>): Map<String, Any?> {
    val impl = module.engine()
    val specs = list.map { EngineJson.fromBridge(it) }
    val result = impl.submitJobs(specs)
    // Accepted ids become Double, so 42 becomes 42.0.
    val accepted = result.accepted.map { it.toDouble() }
    // Each rejection becomes a map of its Double seriesId and the reason's wire value.
    val rejected = result.rejected.map { (seriesId, reason) ->
        mapOf("seriesId" to seriesId.toDouble(), "reason" to reason.wire)
    }
    return mapOf("accepted" to accepted, "rejected" to rejected)
}
