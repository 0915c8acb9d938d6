package local.mornimane.manhwavault.offline.engine

import java.io.Closeable

/**
 * The engine's store: reads and write transactions.
 */
interface EngineStore : Closeable {
    /** Reads through [EngineReader]. */
    fun <T> read(block: (EngineReader) -> T): T

    /** A write transaction through [EngineTx]. */
    fun <T> transaction(block: (EngineTx) -> T): T
}
