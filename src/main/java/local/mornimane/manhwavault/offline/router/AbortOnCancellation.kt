package local.mornimane.manhwavault.offline.router

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Runs [block]; if the calling coroutine is cancelled while [block] is
 * still in flight, invokes [onCancel]. Once [block] has finished, normally
 * or with an exception, [onCancel] is not invoked: the `done` flag is set
 * before the watcher coroutine is cancelled.
 */
internal suspend fun <T> abortOnCancellation(
  onCancel: () -> Unit,
  block: suspend () -> T,
): T =
  coroutineScope {
    val done = AtomicBoolean(false)
    val watchdog =
      launch(start = CoroutineStart.UNDISPATCHED) {
        try {
          awaitCancellation()
        } finally {
          // This also runs when the watcher is cancelled on completion; done tells the two cases
          // apart.
          if (!done.get()) onCancel()
        }
      }
    try {
      block().also {
        // done is set before cancel so the watcher's finally does not call onCancel.
        done.set(true)
        watchdog.cancel()
      }
    } catch (t: Throwable) {
      done.set(true)
      watchdog.cancel()
      throw t
    } finally {
      watchdog.cancel()
    }
  }
