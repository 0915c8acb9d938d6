/*
 * Gives each outcome of the foreground gate a fixed wire string through WireEnum.
 */
package local.mornimane.manhwavault.offline.contracts

/** Result of the foreground gate. */
enum class EnsureRunningResult(override val wire: String) : WireEnum {
  FOREGROUND_RUNNING("foreground-running"),
  /**
   * The UIDT and worker outcomes each split into scheduled or enqueued versus already running.
   */
  UIDT_SCHEDULED("uidt-scheduled"),
  UIDT_RUNNING("uidt-running"),
  WORKER_ENQUEUED("worker-enqueued"),
  WORKER_RUNNING("worker-running"),
  NOTHING_TO_DO("nothing-to-do"),
  NOT_VISIBLE("not-visible"),
  FAILED("failed"),
}
