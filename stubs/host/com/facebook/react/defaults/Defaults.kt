// Stand-in for React Native's defaults (react-android): the new-architecture entry point that
// loadReactNative switches on, and the activity delegate MainActivity builds.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  @JvmStatic var fabricEnabled: Boolean = false
    private set

  /** Called by loadReactNative: the app runs on the new architecture. */
  internal fun load() {
    fabricEnabled = true
  }
}

@Suppress("UNUSED_PARAMETER")
open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String?,
  fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)
