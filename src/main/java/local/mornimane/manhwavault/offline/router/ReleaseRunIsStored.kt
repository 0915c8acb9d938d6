package local.mornimane.manhwavault.offline.router

/**
 * Adapts a run's isStored check to a plain (Int) -> Boolean.
 */
internal class ReleaseRunIsStored(private val receiver: ReaderSessions.ReleaseRun) :
    (Int) -> Boolean {
  override fun invoke(p1: Int): Boolean = receiver.isStored(p1)
}
