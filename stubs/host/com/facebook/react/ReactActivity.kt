// Stand-in for React Native's ReactActivity and ReactActivityDelegate (react-android): the activity
// that shows the JavaScript app; its delegate tells the React host which activity is current.
// Only the members this project uses.
package com.facebook.react

import android.app.Activity

abstract class ReactActivity : Activity() {
  private val delegate: ReactActivityDelegate by lazy { createReactActivityDelegate() }

  /** The component JavaScript registered for this activity. */
  protected open fun getMainComponentName(): String? = null

  // React Native's Java getter reads as this property from Kotlin.
  @get:JvmName("mainComponentNameProperty")
  protected val mainComponentName: String?
    get() = getMainComponentName()

  protected open fun createReactActivityDelegate(): ReactActivityDelegate = ReactActivityDelegate(this, mainComponentName)

  override fun onResume() {
    super.onResume()
    delegate.onResume()
  }

  override fun onDestroy() {
    delegate.onDestroy()
    super.onDestroy()
  }

  // Back goes to JavaScript first; the stand-in's JavaScript side has no back handler, so, as when
  // JavaScript leaves it unhandled, the default runs.
  @Deprecated("Deprecated in Android")
  override fun onBackPressed() {
    invokeDefaultOnBackPressed()
  }

  @Suppress("DEPRECATION")
  open fun invokeDefaultOnBackPressed() {
    super.onBackPressed()
  }
}

@Suppress("UNUSED_PARAMETER")
open class ReactActivityDelegate(private val activity: ReactActivity?, mainComponentName: String?) {
  private val reactHost: ReactHost?
    get() = (activity?.application as ReactApplication?)?.reactHost

  open fun onResume() {
    reactHost?.onHostResume(activity)
  }

  open fun onDestroy() {
    reactHost?.onHostDestroy(activity)
  }
}
