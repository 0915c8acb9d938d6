/*
 * Converts the loosely typed request maps that reach the reader bridge into validated parameters,
 * and turns router results back into plain string-keyed maps. Each validation failure is thrown as
 * a RouterFailure carrying an ErrorClass: a missing or invalid owner gives AUTH_UNAVAILABLE, and
 * the other checks give RELEASE_PERMANENT. Numeric fields go through the private integer check.
 * The output maps nest: sessionMap uses resolvedMap and slotMap, and those use releaseMap.
 * Optional fields are written only when they are non-null or non-empty.
 */
package local.mornimane.manhwavault.offline.router

import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.OfflineLayout
import local.mornimane.manhwavault.offline.contracts.ReleaseRef
import local.mornimane.manhwavault.offline.contracts.ResolvedChapter
import local.mornimane.manhwavault.offline.contracts.SourceMode

/**
 * Pure conversion/validation helpers (no Android imports) for the reader bridge. Strict integer
 * checks require finite, integral values within `±Number.MAX_SAFE_INTEGER`, RELEASE_PERMANENT
 * otherwise. Bridge-failure messages echo caller field values.
 */
object ReaderBridge {

    /** JS `Number.MAX_SAFE_INTEGER`. */
    private const val MAX_SAFE_INTEGER = 9007199254740991L

    /** The contract error code for a class: `ERR_` + uppercase wire with `-` → `_`. */
    fun errorCode(errorClass: ErrorClass): String =
        "ERR_" + errorClass.wire.uppercase().replace('-', '_')

    /**
     * Strict integer: exact integral value within ±Number.MAX_SAFE_INTEGER; anything else —
     * non-number, fraction, NaN/Infinity, out of range — is a permanent failure (cannot be fixed
     * by retrying the same call).
     */
    private fun integer(value: Any?, name: String): Long {
        // A null, a missing key or a numeric string is not a Number, so each of these fails here.
        val number = value as? Number
            ?: throw RouterFailure(ErrorClass.RELEASE_PERMANENT, "$name must be a number")
        // Going through Double accepts integral floating values such as 42.0, so callers that send
        // every number as a double still pass.
        val d = number.toDouble()
        // A fraction fails because floor(42.5) is 42.0, which differs from 42.5. The magnitude
        // bound rejects 2^53, which is 9007199254740992, so every value that passes is exactly
        // representable as a double.
        if (!d.isFinite() || d != kotlin.math.floor(d) || kotlin.math.abs(d) > MAX_SAFE_INTEGER) {
            throw RouterFailure(ErrorClass.RELEASE_PERMANENT, "$name must be an integer")
        }
        // The range check above guarantees that this conversion loses nothing.
        return d.toLong()
    }

    /** Validates an open request; the owner comes from the request or else [fallbackOwner]. */
    fun openParams(request: Map<String, Any?>, fallbackOwner: String? = null): ReaderOpenParams {
        // A non-string owner makes the cast give null, so the fallback is used, just as when the
        // key is absent.
        val owner = request["owner"] as? String ?: fallbackOwner
        if (owner == null || !OfflineLayout.isValidOwner(owner)) {
            throw RouterFailure(ErrorClass.AUTH_UNAVAILABLE, "reader router needs a signed-in owner")
        }
        // Both ids are parsed before the sign check, so a value of 3.5 reports "must be an
        // integer" rather than "invalid chapter".
        val seriesId = integer(request["seriesId"], "seriesId")
        val chapterId = integer(request["chapterId"], "chapterId")
        // A zero or negative id is rejected even though it passed the integer check.
        if (seriesId <= 0 || chapterId <= 0) {
            throw RouterFailure(ErrorClass.RELEASE_PERMANENT, "invalid chapter")
        }
        // A value that is not a List is treated as absent. A single bad element fails the whole
        // request, and toSet collapses duplicates.
        val exclude = (request["excludeReleases"] as? List<*>)?.map { integer(it, "excludeReleases") }?.toSet()
            ?: emptySet()
        // A preferRelease key holding null maps to null. A maxSelectMs of zero or less also
        // becomes null, so it counts the same as an absent limit.
        return ReaderOpenParams(
            owner = owner,
            seriesId = seriesId,
            chapterId = chapterId,
            preferRelease = request["preferRelease"]?.let { integer(it, "preferRelease") },
            excludeReleases = exclude,
            maxSelectMs = (request["maxSelectMs"]?.let { integer(it, "maxSelectMs") })?.takeIf { it > 0 },
        )
    }

    /** ReleaseRef (de)serialization mapping. */
    fun releaseRef(value: Map<String, Any?>?): ReleaseRef? = value?.let {
        // The source must be a string. Unlike openParams, this path does not require chapterId to
        // be positive.
        ReleaseRef(
            source = it["source"] as? String
                ?: throw RouterFailure(ErrorClass.RELEASE_PERMANENT, "release source missing"),
            chapterId = integer(it["chapterId"], "chapterId"),
        )
    }

    /** SourceMode wire-id mapping. */
    fun sourceMode(value: String): SourceMode = SourceMode.entries.firstOrNull { it.wire == value }
        ?: throw RouterFailure(ErrorClass.RELEASE_PERMANENT, "unknown source mode $value")

    /** ReleaseRef → wire map. */
    fun releaseMap(release: ReleaseRef): Map<String, Any?> = mapOf(
        "chapterId" to release.chapterId,
        "source" to release.source,
    )

    /** ResolvedChapter → wire map. */
    fun resolvedMap(chapter: ResolvedChapter): Map<String, Any?> {
        // Null entries stay at their index, so pageDimensions stays aligned position by position
        // with pages.
        val dims = chapter.dimensions.map { d ->
            d?.let { mapOf("width" to it.width, "height" to it.height) }
        }
        val map = mutableMapOf<String, Any?>(
            "requestedChapterId" to chapter.requestedChapterId,
            "release" to releaseMap(chapter.release),
            "pages" to chapter.pages,
            "pageDimensions" to dims,
        )
        // pageHeaders is left out when empty, while alternatives is always written, even as an
        // empty list.
        if (chapter.headers.isNotEmpty()) { map["pageHeaders"] = chapter.headers }
        map["alternatives"] = chapter.alternatives.map { releaseMap(it) }
        chapter.expiresAtMs?.let { map["expiresAtMs"] = it }
        map["resolvedAtMs"] = chapter.resolvedAtMs
        map["selectedBy"] = chapter.selectedBy
        // Sorting gives the same features in the same output order on every call.
        map["apiFeatures"] = chapter.features.sorted()
        return map
    }

    /** ReaderSlotView → wire map — optional fields absent until known. */
    fun slotMap(slot: ReaderSlotView): Map<String, Any?> {
        // Only index and state are always present. The other keys appear once their values are
        // known.
        val map = mutableMapOf<String, Any?>("index" to slot.index, "state" to slot.state.wire)
        slot.fileUri?.let { map["fileUri"] = it }
        slot.width?.let { map["width"] = it }
        slot.height?.let { map["height"] = it }
        slot.overrideRelease?.let { map["overrideRelease"] = releaseMap(it) }
        slot.errorClass?.let { map["errorClass"] = it.wire }
        return map
    }

    /** Handle/session → wire map. */
    fun sessionMap(session: ReaderSessionView): Map<String, Any?> = mapOf(
        "sessionId" to session.sessionId,
        "seriesId" to session.seriesId,
        "chapter" to resolvedMap(session.chapter),
        "slots" to session.slots.map { slotMap(it) },
    )

    /** ReaderEvent → wire map. */
    fun eventMap(event: ReaderEvent): Map<String, Any?> = when (event) {
        is ReaderEvent.PageReady -> {
            // Unlike slotMap, a page-ready event always carries fileUri, width and height.
            val map = mutableMapOf<String, Any?>(
                "type" to "page-ready",
                "sessionId" to event.sessionId,
                "index" to event.index,
                "fileUri" to event.fileUri,
                "width" to event.width,
                "height" to event.height,
            )
            // overrideRelease is added only when the event has one.
            event.overrideRelease?.let { map["overrideRelease"] = releaseMap(it) }
            map
        }
        is ReaderEvent.PageFailed -> mapOf(
            "type" to "page-failed",
            "sessionId" to event.sessionId,
            "index" to event.index,
            "errorClass" to event.errorClass.wire,
            "willRetry" to event.willRetry,
        )
        is ReaderEvent.ReleaseSwitched -> mapOf(
            "type" to "release-switched",
            "sessionId" to event.sessionId,
            "session" to sessionMap(event.session),
            "reason" to event.reason,
        )
        is ReaderEvent.ReleaseDegraded -> mapOf(
            "type" to "release-degraded",
            "sessionId" to event.sessionId,
            "suggested" to releaseMap(event.suggested),
            "reason" to event.reason,
        )
    }

    /** Health view → `{ atMs, families, sources }` map. */
    fun healthMap(snapshot: RouterHealthView): Map<String, Any?> {
        // Each families entry pairs a family view with its current in-flight count.
        val families = snapshot.families.map { (view, inFlight) ->
            val map = mutableMapOf<String, Any?>(
                "family" to view.family,
                "cap" to view.cap,
                "ceiling" to view.ceiling,
                "inFlight" to inFlight,
                "ewmaBytesPerSec" to view.ewmaBytesPerSec,
                "p50PageMs" to view.p50PageMs,
                "p50TtfbMs" to view.p50TtfbMs,
                "successRatio" to view.successRatio,
                "circuit" to view.circuit.wire,
            )
            // openUntilMs and pausedUntilMs are written only when set.
            view.openUntilMs?.let { map["openUntilMs"] = it }
            view.pausedUntilMs?.let { map["pausedUntilMs"] = it }
            map
        }
        // associate keys the map by source, so if two views share a source, the later one wins.
        val sources = snapshot.sources.associate { view ->
            view.source to buildMap {
                // family is left out of a source entry when it is null.
                view.family?.let { put("family", it) }
                put("ewmaResolveMs", view.ewmaResolveMs)
                put("failureRate", view.failureRate)
            }
        }
        return mapOf("atMs" to snapshot.atMs, "families" to families, "sources" to sources)
    }
}
