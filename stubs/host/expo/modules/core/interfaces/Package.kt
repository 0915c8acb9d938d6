// Stand-in for Expo's core package interfaces (expo-modules-core): a Package hands out application
// lifecycle listeners, which ApplicationLifecycleDispatcher calls. Only the members this project uses.
package expo.modules.core.interfaces

import android.app.Application
import android.content.Context
import android.content.res.Configuration

interface Package {
  fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> = emptyList()
}

interface ApplicationLifecycleListener {
  fun onCreate(application: Application) {}

  fun onConfigurationChanged(newConfig: Configuration) {}
}
