/*
 * Plain holder of disk-space tuning values, with defaults of a 512 MiB floor minimum, 2% fraction
 * and 2 GiB floor maximum.
 */
package local.mornimane.manhwavault.offline.contracts

data class DiskPolicy(
    val floorMinBytes: Long = 512L * 1024 * 1024,
    val floorFraction: Double = 0.02,
    val floorMaxBytes: Long = 2L * 1024 * 1024 * 1024,
    val reservationFactor: Double = 1.2,
    val inflightDefaultBytes: Long = 4L * 1024 * 1024,
    val recheckMs: Long = 60_000,
)
