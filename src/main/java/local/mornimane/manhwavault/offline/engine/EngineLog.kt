package local.mornimane.manhwavault.offline.engine

/**
 * Логгер движка.
 */
interface EngineLog {
    fun warn(message: String, error: Throwable? = null)

    fun info(message: String)

    /**
     * A no-op logger: messages and any attached error are discarded.
     */
    companion object {
        /** Логгер, который ничего не пишет. */
        val SILENT: EngineLog = object : EngineLog {
            override fun warn(message: String, error: Throwable?) = Unit

            override fun info(message: String) = Unit
        }
    }
}
