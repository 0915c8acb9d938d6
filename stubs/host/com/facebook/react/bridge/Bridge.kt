// Stand-in for React Native's legacy bridge types (react-android): the React context modules get,
// the NativeModule / ReactContextBaseJavaModule base, @ReactMethod and Promise. The host (ReactHost)
// calls @ReactMethod methods by name and settles the Promise it passes. Only the members this project uses.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

/** The React context: the application context as React Native modules see it. */
class ReactApplicationContext(context: Context) : ContextWrapper(context.applicationContext ?: context)

interface NativeModule {
  /** The name JavaScript finds the module by. */
  fun getName(): String
}

@Suppress("UNUSED_PARAMETER")
abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

/** Marks a method JavaScript may call; the host finds it by reflection. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

/** How a @ReactMethod answers JavaScript's promise. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, throwable: Throwable?)
}
