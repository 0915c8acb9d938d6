/*
 * Bundles a page failure's error class, throttle and hard-stall flags, and reason.
 */
package local.mornimane.manhwavault.offline.router

import local.mornimane.manhwavault.offline.contracts.ErrorClass

data class PageFailureVerdict(
    val errorClass: ErrorClass,
    val throttle: Boolean,
    val hardStall: Boolean,
    val reason: String,
)
