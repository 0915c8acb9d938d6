package local.mornimane.manhwavault.offline.contracts

/**
 * Typed policy contract. Every field has a default, so a policy can be built
 * with only the values that differ.
 */
data class OfflinePolicy(
    // ── Safety / evolution ──
    val schema: Int = 1,

    // ── Host runtime ──
    val hostStrategy: HostStrategy = HostStrategy.UIDT,
    val transfer: TransferPolicy = TransferPolicy(),

    // ── Families / addressing ──
    val families: FamiliesPolicy = FamiliesPolicy(),

    // ── Adaptive capacity ──
    val aimd: AimdPolicy = AimdPolicy(),
    val circuit: CircuitPolicy = CircuitPolicy(),
    val stall: StallPolicy = StallPolicy(),
    val hedge: HedgePolicy = HedgePolicy(),
    val selection: SelectionPolicy = SelectionPolicy(),
    val health: HealthPolicy = HealthPolicy(),

    // ── Cache / disk ──
    val disk: DiskPolicy = DiskPolicy(),
    val readerCache: ReaderCachePolicy = ReaderCachePolicy(),

    // ── Auth / hosts ──
    val auth: AuthPolicy = AuthPolicy(),
    val hosts: HostsPolicy = HostsPolicy(),

    // ── UI invariants ──
    val notifications: NotificationsPolicy = NotificationsPolicy(),
    val autoUpdate: AutoUpdatePolicy = AutoUpdatePolicy(),
    val network: NetworkDefaultsPolicy = NetworkDefaultsPolicy(),
    val reader: ReaderPolicy = ReaderPolicy(),
    val reliabilitySheet: ReliabilitySheetPolicy = ReliabilitySheetPolicy(),
    val engine: EnginePolicy = EnginePolicy(),
    val client: ClientPolicy = ClientPolicy(),
) {
    /** Effective host: UIDT if requested and supported by the SDK, otherwise WORKER_FGS. */
    fun effectiveHostStrategy(sdkInt: Int): HostStrategy {
        // The SDK check is inclusive, so sdkInt equal to hosts.uidtMinSdk already selects UIDT.
        // Any other requested strategy, or an older SDK, yields WORKER_FGS, so no other value is
        // ever returned.
        val wantsUidt = hostStrategy == HostStrategy.UIDT && sdkInt >= hosts.uidtMinSdk
        return if (wantsUidt) HostStrategy.UIDT else HostStrategy.WORKER_FGS
    }

    /** Manual download of a chapter. `allowMobileData` = runtime override;
     *  if omitted, it follows the contract (`network.manualAllowMobileData`). */
    fun manualJobNetwork(allowMobileData: Boolean? = null): JobNetwork {
        // Any non-null override wins, including false, which forces UNMETERED even when the
        // contract allows mobile data. Only null falls back to network.manualAllowMobileData.
        val metered = allowMobileData ?: network.manualAllowMobileData
        return if (metered) JobNetwork.ANY else JobNetwork.UNMETERED
    }
}
