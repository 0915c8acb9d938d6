package local.mornimane.manhwavault.offline.contracts

import kotlinx.coroutines.flow.StateFlow

/**
 * Input channel for transfer conditions.
 */
interface ConditionsSource {
    /** Current transfer conditions. */
    val conditions: StateFlow<TransferConditions>

    /**
     * Reader activity: whether the reader is focused and whether it is
     * scrolling.
     */
    fun setReaderActivity(focused: Boolean, scrolling: Boolean)

    /** Whether the activity is currently resumed. */
    val isActivityResumed: Boolean

    /** Host type. */
    fun setHostKind(kind: HostKind)
}
