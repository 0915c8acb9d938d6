/*
 * One page of an attempt: its state, stored file, size, dimensions and tries.
 */
package local.mornimane.manhwavault.offline.engine

data class PageRow(
    val attemptId: String,
    val idx: Int,
    val state: PageState,
    val fileName: String?,
    val bytes: Long,
    val width: Int,
    val height: Int,
    val tries: Int,
)
