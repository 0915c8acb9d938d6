package local.mornimane.manhwavault.offline.contracts

/** All control thresholds of the engine; each name states its unit. */
data class EnginePolicy(
  val plannerTickMs: Long = 2000,
  val pageBatchFlushMs: Long = 250,
  val pageBatchMaxRows: Int = 32,
  val sampleChapters: Int = 20,
  val deficitWeights: DeficitWeightsPolicy = DeficitWeightsPolicy(),
  val reResolveBeforeExpiryMs: Long = 60_000,
  val mangadexDefaultExpiryMs: Long = 12 * 60_000L,
  val switchPausedKeepMs: Long = 30 * 60_000L,
  val ackedCommitRetentionMs: Long = 7 * 24 * 60 * 60_000L,
  val cancelRenameWaitMs: Long = 2_000,
  val recoveryStagingDeleteMax: Int = 200, // max staging dirs deleted during recovery
  val recoveryReResolveWithinMs: Long = 120_000, // expiry < threshold → re-resolve during recovery
  val snapshotMinIntervalMs: Long = 1_000,
  val diagnosticsComputeBudgetMs: Long = 5_000,
  val diagnosticUploadMinIntervalMs: Long = 60 * 60_000L,
  val diagnosticUploadAtRetries: List<Int> = listOf(1, 3, 6),
)
