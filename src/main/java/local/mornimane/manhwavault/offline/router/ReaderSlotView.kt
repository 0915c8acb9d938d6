package local.mornimane.manhwavault.offline.router

import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.ReleaseRef

/** UI snapshot of a single reader slot. */
data class ReaderSlotView(
    val index: Int,
    val state: ReaderSlotState,
    val fileUri: String?,
    val width: Int?,
    val height: Int?,
    val overrideRelease: ReleaseRef?,
    val errorClass: ErrorClass?,
)
