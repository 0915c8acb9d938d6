package local.mornimane.manhwavault.offline.host

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * App-wide tracker of started and resumed activities. Reports foreground changes (first
 * resumed activity) and background changes (last stopped activity) to listeners.
 *
 * An activity already started or resumed before [install] triggers no more callbacks; [seed]
 * fills in its state instead, as long as no callback has been observed yet and the process is
 * in the foreground.
 */
internal class ActivityTracker private constructor() :
    Application.ActivityLifecycleCallbacks,
    ActivityState {
    /**
     * Weak keys keep an activity that never reports stop or destroy from being held in memory.
     * Both sets are guarded by the lock on `this`.
     */
    private val started: MutableSet<Activity> =
        Collections.newSetFromMap(WeakHashMap())
    private val resumed: MutableSet<Activity> =
        Collections.newSetFromMap(WeakHashMap())
    private val listeners = CopyOnWriteArrayList<Listener>()

    /**
     * Any create, start or resume callback sets this. Once it is set, seed does nothing, because
     * the callbacks already track the real state.
     */
    @Volatile
    private var observed = false

    /** Set by the foreground report and cleared by the background one; guarded by the lock on `this`. */
    private var foreground = false

    override val isResumed: Boolean get() = synchronized(this) { resumed.isNotEmpty() }

    fun addListener(listener: Listener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    override fun onActivityResumed(activity: Activity) {
        observed = true
        var firstResumed = false
        synchronized(this) {
            // Only the first resume since the app was in the background notifies listeners. A
            // second resumed activity, a repeated resume, or the next activity resuming after the
            // previous one paused adds nothing.
            firstResumed = !foreground
            foreground = true
            resumed.add(activity)
        }
        // Listeners run outside the lock, so no listener is called while the lock is held.
        if (firstResumed) {
            listeners.forEach { listener -> safely { listener.onAppForegrounded() } }
        }
    }

    /**
     * Pausing never notifies listeners. Background is reported only from onActivityStopped.
     */
    override fun onActivityPaused(activity: Activity) {
        synchronized(this) {
            resumed.remove(activity)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        observed = true
        synchronized(this) { started.add(activity) }
    }

    override fun onActivityStopped(activity: Activity) {
        val enteredBackground =
            synchronized(this) {
                // This is true only if this activity was tracked and was the last one. A stop for
                // an activity started before install and not seeded reports nothing.
                (started.remove(activity) && started.isEmpty()).also { if (it) foreground = false }
            }
        if (enteredBackground) {
            listeners.forEach { listener -> safely { listener.onAppBackgrounded() } }
        }
    }

    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?,
    ) {
        observed = true
    }

    override fun onActivitySaveInstanceState(
        activity: Activity,
        outState: Bundle,
    ) {
        // Not a lifecycle signal this tracker needs.
    }

    /**
     * Destroy clears both sets without notifying, so it cannot report a background change.
     */
    override fun onActivityDestroyed(activity: Activity) {
        synchronized(this) {
            started.remove(activity)
            resumed.remove(activity)
        }
    }

    /**
     * Fills in the current foreground state when an activity was already started or resumed
     * *before* [install].
     *
     * Does nothing when a lifecycle callback has already been observed in this process
     * ([observed]) or the process is not in the foreground.
     */
    fun seed(activity: Activity?) {
        if (activity == null || observed) return
        val processInfo = ActivityManager.RunningAppProcessInfo()
        try {
            // If the memory state cannot be read, the process is treated as not in the foreground
            // and nothing is seeded.
            ActivityManager.getMyMemoryState(processInfo)
        } catch (e: RuntimeException) {
            return
        }
        // Larger importance values mean less visible, so anything above IMPORTANCE_FOREGROUND
        // skips seeding.
        if (processInfo.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) return
        // Seeding never notifies foreground listeners.
        synchronized(this) {
            started.add(activity)
            resumed.add(activity)
            foreground = true
        }
    }

    /**
     * Only RuntimeException is caught, so one failing listener does not stop the rest. Errors
     * still propagate.
     */
    private inline fun safely(block: () -> Unit) {
        try {
            block()
        } catch (e: RuntimeException) {
            HostLog.e("Activity listener failed", e)
        }
    }

    interface Listener {
        fun onAppForegrounded()

        fun onAppBackgrounded()
    }

    companion object {
        @Volatile
        private var installed: Boolean = false
        private val shared = ActivityTracker()

        /**
         * Registers the app-wide tracker at most once and returns it.
         */
        fun install(context: Context): ActivityTracker {
            // This is double-checked locking on the volatile flag. If the context yields no
            // Application, the flag stays false and a later call retries. The tracker is still
            // returned, but it is unregistered.
            if (!installed) {
                synchronized(this) {
                    if (!installed) {
                        val app = context.applicationContext as? Application
                        if (app != null) {
                            app.registerActivityLifecycleCallbacks(shared)
                            installed = true
                        }
                    }
                }
            }
            return shared
        }
    }
}
