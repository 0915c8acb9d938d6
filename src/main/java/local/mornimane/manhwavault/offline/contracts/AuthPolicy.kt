/*
 * Authentication timing thresholds in milliseconds; the defaults are three days, one day, two days
 * and one minute.
 */
package local.mornimane.manhwavault.offline.contracts

data class AuthPolicy(
    val renewWhenRemainingMs: Long = 3 * 86_400_000,
    val remintWhenMintOlderThanMs: Long = 86_400_000,
    val warnBeforeAbsoluteExpiryMs: Long = 2 * 86_400_000,
    val borrowedSkewMs: Long = 60_000,
)
