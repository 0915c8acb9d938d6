package local.mornimane.manhwavault.offline.host

import android.content.Context
import android.os.PowerManager

/**
 * Partial, non-reference-counted wake locks with a timeout. Without a `PowerManager`,
 * [acquire] returns a handle that does nothing.
 */
internal class AndroidWakeLocks(
    context: Context,
) : WakeLockPort {
    private val power =
        context.applicationContext.getSystemService(
            PowerManager::class.java,
        )

    override fun acquire(timeoutMs: Long): AutoCloseable {
        val wakeLock = power?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG) ?: return AutoCloseable {}
        // Without reference counting, one release drops the lock no matter how often it was
        // acquired.
        wakeLock.setReferenceCounted(false)
        wakeLock.acquire(timeoutMs)
        return AutoCloseable {
            // The isHeld check makes close repeatable and harmless after the timeout has already
            // released the lock.
            if (wakeLock.isHeld) wakeLock.release()
        }
    }

    companion object {
        const val TAG = "ManhwaVault:offline"
    }
}
