/*
 * Hooks into Expo's package mechanism: the one listener returned here gets the Application's
 * onCreate callback and installs the activity tracker, which OfflineRuntime's constructor also
 * installs.
 */
package local.mornimane.manhwavault.offline.host

import android.app.Application
import android.content.Context
import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.core.interfaces.Package

/** Installs the process-scoped `ActivityTracker` when the application is created. */
public class OfflineHostPackage : Package {
    override fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> =
        listOf(object : ApplicationLifecycleListener {
            override fun onCreate(application: Application) {
                // Passes the Application itself, while OfflineRuntime passes its application
                // context to the same install call.
                ActivityTracker.install(application)
            }
        })
}
