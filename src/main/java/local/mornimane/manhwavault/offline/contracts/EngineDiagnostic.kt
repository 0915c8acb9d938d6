/*
 * Records one engine error: stage, error class, message, and optional series and chapter ids.
 */
package local.mornimane.manhwavault.offline.contracts

data class EngineDiagnostic(
    val stage: String,
    val seriesId: Long?,
    val chapterId: Long?,
    val errorClass: ErrorClass,
    val message: String,
)
