/*
 * Turns the bundled offline-policy JSON into an OfflinePolicy. load reads the asset text and hands
 * it to parse, which runs MiniJson.parse and, if overrides are given, MiniJson.mergePatch, then
 * passes the resulting tree to readPolicy. readPolicy walks the tree section by section with a
 * PolicyReader, and the private read helpers build the larger sections. Any failure on this path
 * surfaces from parse as a PolicyFormatException, which load catches; load then stores the reason
 * in lastLoadError and returns compiled defaults.
 */
package local.mornimane.manhwavault.offline.contracts

import android.content.Context
import android.util.Log

/**
 * Loads the offline policy from the bundled `offline-policy.v1.json` asset, falling back to the
 * compiled defaults when the asset is missing, malformed or incompatible, and recording the reason.
 *
 * `overridesJson` is an optional JSON merge patch layered on the parsed asset before validation.
 * A malformed patch is reported as a [PolicyFormatException].
 *
 * Validation of schema, enums and typing is done through [PolicyReader].
 */
object OfflinePolicyLoader {

    /** Asset loaded by [load]. */
    const val ASSET_NAME = "offline-policy.v1.json"

    /** Loadable `schema` value; anything else is rejected with a scoped error. */
    const val SCHEMA_VERSION = 1

    /**
     * Log tag used only by load when the asset is rejected.
     */
    private const val TAG = "MVPolicy"

    /**
     * Reason the most recent [load] fell back to compiled defaults, or null when the bundled asset
     * loaded cleanly.
     */
    @Volatile
    var lastLoadError: String? = null
        /**
         * Only load writes this field: it is set to null after a successful parse and to a message
         * after a failure. Because it is volatile, a read on another thread sees the latest write,
         * but concurrent loads simply leave the value from whichever call finished last.
         */
        private set

    /**
     * Returns the validated policy from the bundled asset, or the compiled defaults if reading,
     * parsing or validating the asset throws an exception.
     */
    fun load(context: Context, overridesJson: String? = null): OfflinePolicy {
        // The try covers reading, parsing and validating, so no Exception escapes load; an Error
        // such as OutOfMemoryError is not caught.
        return try {
            // use closes the reader even if readText throws, and the whole asset is held in memory
            // as one string; a missing asset makes AssetManager.open throw an IOException, which
            // the catch below turns into a fallback.
            val text = context.assets.open(ASSET_NAME).bufferedReader().use { it.readText() }
            val policy = parse(text, overridesJson)
            // Cleared only after parse returns, so a failure anywhere earlier leaves the message
            // written by the catch branch instead.
            lastLoadError = null
            policy
        } catch (e: Exception) {
            // Falls back to the exception's simple class name when it has no message, so the field
            // is never set to null on failure.
            lastLoadError = (e.message ?: e::class.java.simpleName)
            Log.e(TAG, "Offline policy asset rejected; using compiled defaults", e)
            // Built without overridesJson, so a bad overrides string discards a valid asset as
            // well and yields plain defaults.
            OfflinePolicy() // compiled defaults
        }
    }

    /**
     * Parse + optionally layer overrides + validate. Throws [PolicyFormatException] (never
     * [JsonFormatException]) on bad JSON, bad overrides, or anything [PolicyReader] rejects.
     */
    fun parse(json: String, overridesJson: String? = null): OfflinePolicy {
        // Syntax errors in the asset are rewrapped so callers only ever have to handle
        // PolicyFormatException.
        val base: JsonValue = try {
            MiniJson.parse(json)
        } catch (e: JsonFormatException) {
            throw PolicyFormatException("", e.message ?: "Invalid JSON")
        }
        // With no overrides the parsed asset is validated as is.
        val merged: JsonValue = if (overridesJson == null) base else {
            val overrides = try {
                MiniJson.parse(overridesJson)
            } catch (e: JsonFormatException) {
                throw PolicyFormatException("", "Invalid overrides JSON: ${e.message}")
            }
            // Under JSON merge-patch semantics a non-object patch would replace the whole
            // document, so arrays, strings and numbers are refused here. An object patch such as
            // {"transfer":{"ioParallelism":2}} changes only that one field, and a null member
            // removes the key from the base.
            if (overrides !is JsonObject) throw PolicyFormatException("", "overrides must be an object")
            try {
                // mergePatch reports its problems as IllegalArgumentException, and these are
                // rewrapped here like the parse errors above.
                MiniJson.mergePatch(base, overrides)
            } catch (e: IllegalArgumentException) {
                throw PolicyFormatException("", e.message ?: "Invalid overrides")
            }
        }
        // Validation runs on the merged tree, so overridden values go through exactly the same
        // checks as the asset's own values.
        return readPolicy(PolicyReader.root(merged))
    }

    /**
     * Each section is read through r.obj, which hands a reader for that sub-object to the builder.
     * Each builder wraps its result in that reader's done call, and the first getter that throws
     * aborts the whole policy.
     */
    private fun readPolicy(r: PolicyReader): OfflinePolicy {
        // The schema is checked before any other field, so an asset with "schema": 2 fails with
        // "expected 1, got 2" instead of an error about some later field that changed shape.
        val schema = r.int("schema", 1)
        if (schema != SCHEMA_VERSION) throw PolicyFormatException("schema", "expected $SCHEMA_VERSION, got $schema")
        // Arguments are evaluated in the order they are written, which fixes which bad field gets
        // reported first. The inline builders pass values by position, so their order must match
        // each policy class's constructor: two swapped long fields would still compile and would
        // silently trade values.
        val policy = OfflinePolicy(
            schema = schema,
            hostStrategy = r.wire("hostStrategy", HostStrategy.values()),
            transfer = r.obj("transfer", ::readTransfer),
            families = r.obj("families", ::readFamilies),
            aimd = r.obj("aimd") { it.done(AimdPolicy(
                it.long("retryAfterMinMs"), it.long("retryAfterMaxMs"), it.long("defaultPauseMs"),
                it.long("increaseWindowMs", 1L), it.int("increaseMinSuccesses", 1), it.long("idleResetMs", 1L))) },
            circuit = r.obj("circuit") { it.done(CircuitPolicy(
                it.int("consecutiveFailures", 1), it.int("windowSize", 1), it.int("windowMinSamples", 1),
                it.double("minSuccessRatio"), it.long("openMs", 1L), it.long("openMaxMs", 1L),
                it.long("blockedOpenMs", 1L), it.long("reopenDecayMs", 1L))) },
            stall = r.obj("stall") { it.done(StallPolicy(
                it.double("ttfbFactor"), it.long("ttfbMinMs"), it.long("ttfbMaxMs"), it.long("noProgressMs", 1L),
                it.double("slowPageFactor"), it.double("readerTtfbFactor"), it.long("readerTtfbMinMs"),
                it.long("readerTtfbMaxMs"), it.long("readerNoProgressMs", 1L), it.double("readerSlowPageFactor"),
                it.int("duplicatesPerPage"), it.int("duplicatesActivePerLaneGroup"))) },
            hedge = r.obj("hedge", ::readHedge),
            selection = r.obj("selection", ::readSelection),
            health = r.obj("health") { it.done(HealthPolicy(
                it.double("ewmaAlpha"), it.long("decayAfterMs", 1L), it.long("persistEveryMs", 1L),
                it.int("durationWindow", 1), it.int("sourceResolveWindow", 1))) },
            disk = r.obj("disk") { it.done(DiskPolicy(
                it.long("floorMinBytes"), it.double("floorFraction"), it.long("floorMaxBytes"),
                it.double("reservationFactor"), it.long("inflightDefaultBytes", 1L), it.long("recheckMs", 1L))) },
            readerCache = r.obj("readerCache") { it.done(ReaderCachePolicy(it.long("maxBytes", 1L), it.long("maxAgeMs", 1L))) },
            auth = r.obj("auth") { it.done(AuthPolicy(
                it.long("renewWhenRemainingMs"), it.long("remintWhenMintOlderThanMs"),
                it.long("warnBeforeAbsoluteExpiryMs"), it.long("borrowedSkewMs"))) },
            hosts = r.obj("hosts", ::readHosts),
            notifications = r.obj("notifications") { it.done(NotificationsPolicy(it.long("minUpdateIntervalMs", 1L), it.long("uidtByteReportMs", 1L))) },
            autoUpdate = r.obj("autoUpdate") { it.done(AutoUpdatePolicy(it.int("periodHours", 1), it.int("flexHours"), it.long("checkIntervalMs", 1L), it.int("maxBackgroundChapters"))) },
            network = r.obj("network") { it.done(NetworkDefaultsPolicy(it.bool("manualAllowMobileData"), it.wire("meteredPrompt", MeteredPrompt.values()), it.long("meteredPromptBytes"))) },
            reader = r.obj("reader") { it.done(ReaderPolicy(
                it.bool("routerEnabled"), it.long("safetyNetMs", 1L), it.long("windowThrottleMs"),
                it.long("activityDebounceMs"))) },
            reliabilitySheet = r.obj("reliabilitySheet") { it.done(ReliabilitySheetPolicy(
                it.bool("autoShowOnce"), it.int("autoShowBelowSdk"), it.bool("autoShowOnOem"),
                it.bool("autoShowAfterTaskManagerStop"), it.bool("autoShowAfterPlainMode"),
                it.stringList("oemManufacturers"))) },
            engine = r.obj("engine", ::readEngine),
            client = r.obj("client") { it.done(ClientPolicy(
                it.long("drainDebounceMs"), it.long("drainScrollDeferMaxMs"), it.int("drainBatchLimit", 1),
                it.long("manifestWriteMinIntervalMs"), it.long("engineTokenCheckThrottleMs"),
                it.long("migrationForegroundAbortMs", 1L))) },
        )
        // The root reader's done runs only after every section has been read, with the assembled
        // policy as its result.
        return r.done(policy)
    }

    /**
     * Named arguments keep this mapping independent of the TransferPolicy parameter order. Two
     * sections are nested objects with their own done calls, and three are long lists read with
     * longList, one of them with an extra argument. Values are read in the order listed, which is
     * also the order in which failures are reported.
     */
    private fun readTransfer(r: PolicyReader) = r.done(TransferPolicy(
        globalCap = r.obj("globalCap") { it.done(GlobalCapPolicy(
            it.int("unmetered", 1), it.int("metered", 1), it.int("powerSave", 1), it.int("thermalModerate", 1),
            it.int("thermalSevere", 1), it.int("readerFocused", 1), it.int("readerScrolling", 1), it.int("workerPlain", 1))) },
        readerLane = r.obj("readerLane") { it.done(ReaderLanePolicy(
            it.int("permits", 1), it.int("familyOverdraft"), it.int("resolveSlots", 1),
            it.int("prefetchAhead"), it.int("prefetchBehind"))) },
        perExactHostMax = r.int("perExactHostMax", 1),
        resolveSlots = r.int("resolveSlots", 1),
        resolveSlotsMetered = r.int("resolveSlotsMetered", 1),
        mangadexResolvesPerMinute = r.int("mangadexResolvesPerMinute", 1),
        mangadexBurst = r.int("mangadexBurst", 1),
        mangadexReaderReservedPerMinute = r.int("mangadexReaderReservedPerMinute"),
        activeChapters = r.int("activeChapters", 1),
        perSeriesActiveWhenShared = r.int("perSeriesActiveWhenShared", 1),
        resolvedUnstartedMax = r.int("resolvedUnstartedMax", 1),
        resolveAheadPoolMinutes = r.int("resolveAheadPoolMinutes"),
        mangadexResolveHorizonMs = r.long("mangadexResolveHorizonMs"),
        connectTimeoutMs = r.long("connectTimeoutMs", 1L),
        readTimeoutMs = r.long("readTimeoutMs", 1L),
        callTimeoutMs = r.long("callTimeoutMs", 1L),
        pageMaxBytes = r.long("pageMaxBytes", 1L),
        minImageBytes = r.long("minImageBytes"),
        sniffPrefixBytes = r.long("sniffPrefixBytes", 1L),
        tailWindowBytes = r.long("tailWindowBytes", 1L),
        gifTailWindowBytes = r.long("gifTailWindowBytes", 1L),
        ioParallelism = r.int("ioParallelism", 1),
        pageRetryDelaysMs = r.longList("pageRetryDelaysMs"),
        retryJitter = r.double("retryJitter"),
        invalidImageRetryDelayMs = r.long("invalidImageRetryDelayMs"),
        parkDelaysMs = r.longList("parkDelaysMs", 1),
        parksBeforeExclude = r.int("parksBeforeExclude", 1),
        resolveRetryDelaysMs = r.longList("resolveRetryDelaysMs"),
        resolveParkMs = r.long("resolveParkMs"),
        releaseLoopGuard = r.int("releaseLoopGuard", 1),
        resolvesPer6h = r.int("resolvesPer6h", 1),
        awaitingSourceRetryMs = r.long("awaitingSourceRetryMs", 1L),
        pagesTimeoutMs = r.long("pagesTimeoutMs", 1L),
        pagesReleaseOnlyTimeoutMs = r.long("pagesReleaseOnlyTimeoutMs", 1L),
        manifestTimeoutMs = r.long("manifestTimeoutMs", 1L),
        manifestReuseMs = r.long("manifestReuseMs"),
        tokenTimeoutMs = r.long("tokenTimeoutMs", 1L),
        diagnosticTimeoutMs = r.long("diagnosticTimeoutMs", 1L),
    ))

    /**
     * Three of these fields are keyed maps. aliases holds strings, groups holds objects that each
     * carry a member list and a cap, and ceilings holds ints read with the same extra argument 1
     * used by many scalar getters.
     */
    private fun readFamilies(r: PolicyReader) = r.done(FamiliesPolicy(
        perNodeSuffixes = r.stringList("perNodeSuffixes"),
        perNodeCap = r.int("perNodeCap", 1),
        aliases = r.map("aliases") { it.string() },
        groups = r.map("groups") { entry -> entry.obj { g -> g.done(FamilyGroupPolicy(g.stringList("members", 1), g.int("cap", 1))) } },
        ceilings = r.map("ceilings") { it.int(1) },
        defaultStart = r.int("defaultStart", 1),
        defaultCeiling = r.int("defaultCeiling", 1),
        multiLabelSuffixes = r.stringList("multiLabelSuffixes"),
    ))

    /**
     * Mixes longs, ints, doubles and one boolean. Eight getters pass the extra argument 1 and six
     * pass none, so the reader may apply different rules to neighbouring fields of the same type.
     */
    private fun readHedge(r: PolicyReader) = r.done(HedgePolicy(
        resolveAfterMs = r.long("resolveAfterMs", 1L),
        readerResolveAfterMs = r.long("readerResolveAfterMs", 1L),
        chapterMinRunMs = r.long("chapterMinRunMs"),
        chapterEtaRatio = r.double("chapterEtaRatio"),
        chapterStallsIn30s = r.int("chapterStallsIn30s", 1),
        chapterNoProgressMs = r.long("chapterNoProgressMs", 1L),
        maxPerActiveChapters = r.int("maxPerActiveChapters", 1),
        unmeteredOnly = r.bool("unmeteredOnly"),
        readerSelectStallMs = r.long("readerSelectStallMs", 1L),
        readerMaxSelectMs = r.long("readerMaxSelectMs", 1L),
        readerLoserGraceMs = r.long("readerLoserGraceMs"),
        readerAutoSwitchBeforeIndex = r.int("readerAutoSwitchBeforeIndex"),
        readerSlowEtaRatio = r.double("readerSlowEtaRatio"),
        readerSlowForMs = r.long("readerSlowForMs"),
    ))

    /**
     * defaultMode is read through wire against every SourceMode value, as hostStrategy is against
     * HostStrategy. stickyPenalty is a nested object with one double per mode name.
     */
    private fun readSelection(r: PolicyReader) = r.done(SelectionPolicy(
        defaultMode = r.wire("defaultMode", SourceMode.values()),
        stickyPenalty = r.obj("stickyPenalty") { s -> s.done(StickyPenaltyPolicy(s.double("balanced"), s.double("consistent"), s.double("fastest"))) },
        serverRankBiasMs = r.long("serverRankBiasMs"),
        failurePenaltyWeight = r.double("failurePenaltyWeight"),
        defaultPageBytes = r.long("defaultPageBytes", 1L),
        defaultPageMs = r.long("defaultPageMs", 1L),
        defaultResolveMs = r.long("defaultResolveMs", 1L),
        defaultEstPages = r.int("defaultEstPages", 1),
        minBytesPerSec = r.long("minBytesPerSec", 1L),
    ))

    /**
     * Two getters here pass an extra argument other than 1: uidtMinSdk passes 34 and backoffMs
     * passes 10000L. A change to either value changes what the reader receives for those fields.
     */
    private fun readHosts(r: PolicyReader) = r.done(HostsPolicy(
        uidtMinSdk = r.int("uidtMinSdk", 34),
        uidtNamespace = r.string("uidtNamespace"),
        uidtJobId = r.int("uidtJobId"),
        uidtMinimumNetworkChunkBytes = r.long("uidtMinimumNetworkChunkBytes", 1L),
        backoffMs = r.long("backoffMs", 10000L),
        workerPlainBudgetMs = r.long("workerPlainBudgetMs", 1L),
        workerFgsBudgetMs = r.long("workerFgsBudgetMs", 1L),
        workerTimeoutGraceMs = r.long("workerTimeoutGraceMs"),
        dataSyncLimitMs = r.long("dataSyncLimitMs", 1L),
        dataSyncWindowMs = r.long("dataSyncWindowMs", 1L),
        plainContinuationDelayMs = r.long("plainContinuationDelayMs"),
        plainContinuationMax = r.int("plainContinuationMax"),
        uidtIdleHoldMs = r.long("uidtIdleHoldMs"),
        heartbeatMs = r.long("heartbeatMs", 1L),
        exitHeartbeatWindowMs = r.long("exitHeartbeatWindowMs", 1L),
    ))

    /**
     * deficitWeights is a nested object of four ints. diagnosticUploadAtRetries is the only getter
     * in this file that passes its extra argument by name, as min = 1.
     */
    private fun readEngine(r: PolicyReader) = r.done(EnginePolicy(
        plannerTickMs = r.long("plannerTickMs", 1L),
        pageBatchFlushMs = r.long("pageBatchFlushMs", 1L),
        pageBatchMaxRows = r.int("pageBatchMaxRows", 1),
        sampleChapters = r.int("sampleChapters", 1),
        deficitWeights = r.obj("deficitWeights") { w -> w.done(DeficitWeightsPolicy(
            w.int("repair", 1), w.int("manual", 1), w.int("sample", 1), w.int("auto", 1))) },
        reResolveBeforeExpiryMs = r.long("reResolveBeforeExpiryMs"),
        mangadexDefaultExpiryMs = r.long("mangadexDefaultExpiryMs", 1L),
        switchPausedKeepMs = r.long("switchPausedKeepMs"),
        ackedCommitRetentionMs = r.long("ackedCommitRetentionMs"),
        cancelRenameWaitMs = r.long("cancelRenameWaitMs"),
        recoveryStagingDeleteMax = r.int("recoveryStagingDeleteMax", 1),
        recoveryReResolveWithinMs = r.long("recoveryReResolveWithinMs"),
        snapshotMinIntervalMs = r.long("snapshotMinIntervalMs", 1L),
        diagnosticsComputeBudgetMs = r.long("diagnosticsComputeBudgetMs", 1L),
        diagnosticUploadMinIntervalMs = r.long("diagnosticUploadMinIntervalMs"),
        diagnosticUploadAtRetries = r.intList("diagnosticUploadAtRetries", min = 1),
    ))
}
