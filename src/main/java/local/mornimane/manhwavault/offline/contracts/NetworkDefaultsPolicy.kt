package local.mornimane.manhwavault.offline.contracts

/**
 * Network defaults: whether manual downloads may use mobile data, and when to prompt on a
 * metered network.
 */
data class NetworkDefaultsPolicy(
    val manualAllowMobileData: Boolean = false,
    val meteredPrompt: MeteredPrompt = MeteredPrompt.ABOVE_BYTES,
    val meteredPromptBytes: Long = 50L * 1024 * 1024,
)
