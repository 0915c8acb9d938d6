package local.mornimane.manhwavault.offline.router

/**
 * A closed taxonomy of thrown page-transport exceptions.
 *
 * Each kind carries a stable reason [wire] string.
 */
enum class PageExceptionKind(val wire: String) {
    /**
     * Only the wire strings are reason codes; renaming a constant must keep its string.
     */
    READ_TIMEOUT("read-timeout"),
    CALL_TIMEOUT("call-timeout"),
    IO("io"),
    RESET("reset"),
    UNKNOWN_HOST("unknown-host"),
    ENOSPC("enospc"), // device storage exhausted
    CANCELLED("cancelled"), // caller cancellation
    ;
}
