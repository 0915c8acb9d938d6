/*
 * Defines a logger with two levels, warnings that may carry a cause and plain info messages, plus
 * SILENT, a logger whose methods discard every call.
 */
package local.mornimane.manhwavault.offline.engine

/**
 * The engine's logger.
 */
interface EngineLog {
    fun warn(message: String, error: Throwable? = null)

    fun info(message: String)

    companion object {
        /** A logger that writes nothing. */
        val SILENT: EngineLog = object : EngineLog {
            override fun warn(message: String, error: Throwable?) = Unit

            override fun info(message: String) = Unit
        }
    }
}
