/*
 * Turns a HostState into one flat JSON object and back. encode writes each nullable timestamp only
 * when it is set, and always writes the two counters and the interval list. decode reads every
 * field on its own, so a missing or mistyped field becomes null, zero or an empty list without
 * discarding the rest.
 */
package local.mornimane.manhwavault.offline.host

import local.mornimane.manhwavault.offline.contracts.JsonArray
import local.mornimane.manhwavault.offline.contracts.JsonNumber
import local.mornimane.manhwavault.offline.contracts.JsonObject
import local.mornimane.manhwavault.offline.contracts.JsonString
import local.mornimane.manhwavault.offline.contracts.JsonValue
import local.mornimane.manhwavault.offline.contracts.MiniJson

/**
 * Codec for [HostState] ↔ JSON through the contracts' `MiniJson`. A parsed value that is not an
 * object gives the default [HostState]; malformed `hold` and `dataSync` intervals are dropped.
 */
object HostStateCodec {

    // Cap on the number of `dataSync` intervals, on write and on read.
    private const val MAX_INTERVALS = 64

    fun encode(state: HostState): String {
        val json = buildMap<String, JsonValue> {
            put("v", JsonNumber.of(1))
            // Null timestamps are left out rather than written as JSON null. decodeLong turns a
            // missing key back into null, so an unset value survives a round trip.
            state.lastUserIntentAtMs?.let { put("lastUserIntentAtMs", JsonNumber.of(it)) }
            state.lastRunStartedAtMs?.let { put("lastRunStartedAtMs", JsonNumber.of(it)) }
            state.lastRunEndedAtMs?.let { put("lastRunEndedAtMs", JsonNumber.of(it)) }
            state.runHeartbeatAtMs?.let { put("runHeartbeatAtMs", JsonNumber.of(it)) }
            state.hold?.let {
                put(
                    "hold",
                    JsonObject(
                        linkedMapOf(
                            "reason" to JsonString(it.reason.wire),
                            "atMs" to JsonNumber.of(it.atMs),
                        ),
                    ),
                )
            }
            state.pendingUserStopAtMs?.let { put("pendingUserStopAtMs", JsonNumber.of(it)) }
            put("exitReasonsCheckedUpToMs", JsonNumber.of(state.exitReasonsCheckedUpToMs))
            put("plainContinuations", JsonNumber.of(state.plainContinuations))
            // Only the tail of the list is written: with 70 intervals, the last 64 are kept and
            // the first 6 are dropped.
            put(
                "dataSync",
                JsonArray(
                    state.dataSync.takeLast(MAX_INTERVALS).map { interval ->
                        JsonArray(listOf(JsonNumber.of(interval.startMs), JsonNumber.of(interval.endMs)))
                    },
                ),
            )
        }
        return MiniJson.stringify(JsonObject(json))
    }

    fun decode(text: String): HostState {
        val obj = (MiniJson.parse(text) as? JsonObject) ?: return HostState()

        // The hold is rebuilt all or nothing. An unknown wire string, or an atMs that toLongOrNull
        // cannot read, drops the whole hold instead of keeping half of it.
        val hold = (obj.get("hold") as? JsonObject)?.let { holdObj ->
            val reason = (holdObj.get("reason") as? JsonString)?.value
                ?.let { wire -> HoldReason.values().firstOrNull { it.wire == wire } }
            val atMs = (holdObj.get("atMs") as? JsonNumber)?.toLongOrNull()
            if (reason != null && atMs != null) HostHold(reason = reason, atMs = atMs) else null
        }

        val dataSync = ((obj.get("dataSync") as? JsonArray)?.items ?: emptyList())
            .mapNotNull { item ->
                val pair = (item as? JsonArray)?.items ?: return@mapNotNull null
                val start = (pair.getOrNull(0) as? JsonNumber)?.toLongOrNull()
                val end = (pair.getOrNull(1) as? JsonNumber)?.toLongOrNull()
                // An interval whose end precedes its start, such as [500, 400], is discarded,
                // while [400, 400] is kept. Items past the second in a pair are ignored.
                if (start == null || end == null || end < start) null
                else DataSyncInterval(startMs = start, endMs = end)
            }

        // plainContinuations is clamped before narrowing to Int, so -3 reads as 0 and 3000000000
        // reads as 2147483647 instead of wrapping. dataSync is capped again after filtering, so a
        // longer stored list keeps its last 64 valid entries.
        return HostState(
            lastUserIntentAtMs = obj.decodeLong("lastUserIntentAtMs"),
            lastRunStartedAtMs = obj.decodeLong("lastRunStartedAtMs"),
            lastRunEndedAtMs = obj.decodeLong("lastRunEndedAtMs"),
            runHeartbeatAtMs = obj.decodeLong("runHeartbeatAtMs"),
            hold = hold,
            pendingUserStopAtMs = obj.decodeLong("pendingUserStopAtMs"),
            exitReasonsCheckedUpToMs = obj.decodeLong("exitReasonsCheckedUpToMs") ?: 0L,
            plainContinuations = (obj.decodeLong("plainContinuations") ?: 0L)
                .coerceIn(0L, Int.MAX_VALUE.toLong()).toInt(),
            dataSync = dataSync.takeLast(MAX_INTERVALS),
        )
    }

    /**
     * Gives null when the key is absent, holds something other than a JsonNumber, or holds a
     * number that toLongOrNull rejects.
     */
    private fun JsonObject.decodeLong(key: String): Long? = (get(key) as? JsonNumber)?.toLongOrNull()
}
