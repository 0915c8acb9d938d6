/*
 * Groups coroutine jobs by attempt key so that all work for one attempt can be cancelled together,
 * with one lock guarding the map. The handle returned by register removes its job and drops the
 * key when its set becomes empty.
 */
package local.mornimane.manhwavault.offline.router

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

class AttemptRegistry {
    private val lock = Any()
    private val jobs = HashMap<String, MutableSet<Job>>()

    fun register(attemptKey: String, job: Job): () -> Unit {
        synchronized(lock) { jobs.getOrPut(attemptKey) { HashSet() }.add(job) }
        return {
            synchronized(lock) {
                jobs[attemptKey]?.let { set ->
                    set.remove(job)
                    if (set.isEmpty()) jobs.remove(attemptKey)
                }
            }
        }
    }

    fun cancel(attemptKey: String): Int {
        // Removing the key before cancelling means later unregister handles find nothing. The
        // cancel calls run outside the lock, on a snapshot.
        val snapshot = synchronized(lock) { jobs.remove(attemptKey)?.toList().orEmpty() }
        snapshot.forEach { it.cancel(CancellationException("attempt $attemptKey cancelled")) }
        return snapshot.size
    }

    fun activeCount(attemptKey: String): Int = synchronized(lock) { jobs[attemptKey]?.size ?: 0 }
}
