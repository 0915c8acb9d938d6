package local.mornimane.manhwavault.offline.router

/**
 * Diagnostic sink for the engine router; the host wires an implementation in. Defaults to no-op.
 */
interface RouterLogger {
    fun info(message: String)
    fun warn(message: String, error: Throwable? = null)
    companion object {
        const val TAG = "MVRouter"
        // Shared no-op default, used when the host wires nothing in. Messages and errors are
        // dropped.
        val NONE: RouterLogger = object : RouterLogger {
            override fun info(message: String) {}
            override fun warn(message: String, error: Throwable?) {}
        }
    }
}
