/*
 * Immutable settings, each with a default, for automatically showing a reliability sheet; the
 * device maker names are stored as lowercase strings.
 */
package local.mornimane.manhwavault.offline.contracts

/**
 * Constructing this with no arguments yields the defaults shown.
 */
data class ReliabilitySheetPolicy(
    val autoShowOnce: Boolean = true,
    val autoShowBelowSdk: Int = 34,
    val autoShowOnOem: Boolean = true,
    val autoShowAfterTaskManagerStop: Boolean = true,
    val autoShowAfterPlainMode: Boolean = true,
    val oemManufacturers: List<String> = listOf(
        "xiaomi", "redmi", "poco",
        "oppo", "realme", "oneplus",
        "vivo", "iqoo",
        "huawei", "honor",
        "samsung"
    )
)
