// Stand-in for React Native's app entry types (react-android): ReactPackage, ReactApplication, the
// autolinked PackageList and loadReactNative. Only the members this project uses.
package com.facebook.react

import android.app.Application
import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.uimanager.ViewManager

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

  fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<in Nothing, in Nothing>>
}

interface ReactApplication {
  val reactHost: ReactHost
}

/**
 * The packages React Native autolinking finds in the app's JavaScript dependencies. This tree has
 * no JavaScript dependencies with React Native packages, so the list starts empty (Expo modules come
 * from expo-module.config.json instead).
 */
@Suppress("UNUSED_PARAMETER")
class PackageList(application: Application) {
  val packages: MutableList<ReactPackage> = ArrayList()
}

object ReactNativeApplicationEntryPoint {
  /** Loads React Native for the process; the app runs on the new architecture. */
  @Suppress("UNUSED_PARAMETER")
  @JvmStatic fun loadReactNative(context: Context) {
    DefaultNewArchitectureEntryPoint.load()
  }
}
