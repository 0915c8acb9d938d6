package local.mornimane.manhwavault.offline.engine

/**
 * Benannte Haltepunkte der Engine; [NONE] ignoriert sie.
 */
fun interface EngineCheckpoints {
    fun at(point: String)

    companion object {
        // No-op instance; every call to at returns with no effect.
        val NONE = EngineCheckpoints {}
    }
}
