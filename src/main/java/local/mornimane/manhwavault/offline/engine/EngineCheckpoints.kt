package local.mornimane.manhwavault.offline.engine

/**
 * Named checkpoints of the engine; [NONE] ignores them.
 */
fun interface EngineCheckpoints {
    fun at(point: String)

    companion object {
        // No-op instance; every call to at returns with no effect.
        val NONE = EngineCheckpoints {}
    }
}
