package local.mornimane.manhwavault.offline.contracts

/**
 * Weighted start-order quanta per job class for the dispatcher.
 */
data class DeficitWeightsPolicy(
    val repair: Int = 8,
    val manual: Int = 4,
    val sample: Int = 3,
    val auto: Int = 1,
) {
    /**
     * The when has no else, so a new JobClass fails to compile until it gets a weight here.
     */
    fun forClass(jobClass: JobClass): Int = when (jobClass) {
        JobClass.REPAIR -> repair
        JobClass.MANUAL -> manual
        JobClass.SAMPLE -> sample
        JobClass.AUTO -> auto
    }
}
