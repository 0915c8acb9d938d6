/*
 * Builds the React Native host from the autolinked package list plus the manually added offline
 * work scheduler package. At startup it fixes the release level, loads React Native and then
 * notifies Expo lifecycle listeners. Configuration changes go to the same Expo dispatcher.
 */
package local.mornimane.manhwavault

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  /**
   * Built once, on first access; the offline scheduler package is appended to the autolinked
   * packages.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      applicationContext,
      PackageList(this).packages.apply {
        // Packages that cannot be autolinked are added manually here.
        add(OfflineWorkSchedulerPackage())
      }
    )
  }

  override fun onCreate() {
    super.onCreate()
    // "stable".uppercase() yields "STABLE". If valueOf rejects a name, the catch falls back to
    // STABLE, so this always ends as STABLE.
    val releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    // The release level is set before loadReactNative runs.
    DefaultNewArchitectureEntryPoint.releaseLevel = releaseLevel
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
