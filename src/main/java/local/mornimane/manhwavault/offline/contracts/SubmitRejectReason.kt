/*
 * Reasons a submission can be rejected, each carrying the hyphenated string that WireEnum exposes
 * on the wire.
 */
package local.mornimane.manhwavault.offline.contracts

enum class SubmitRejectReason(override val wire: String) : WireEnum {
    STALE_GENERATION("stale-generation"),
    TOMBSTONED("tombstoned"),
    OWNER_MISMATCH("owner-mismatch"),
    INVALID_ROOT("invalid-root"),
    INVALID_SPEC("invalid-spec"),
}
