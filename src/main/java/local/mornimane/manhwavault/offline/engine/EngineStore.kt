package local.mornimane.manhwavault.offline.engine

import java.io.Closeable

/**
 * Хранилище движка: чтение и транзакции записи.
 */
interface EngineStore : Closeable {
    /** Чтение через [EngineReader]. */
    fun <T> read(block: (EngineReader) -> T): T

    /** Транзакция записи через [EngineTx]. */
    fun <T> transaction(block: (EngineTx) -> T): T
}
