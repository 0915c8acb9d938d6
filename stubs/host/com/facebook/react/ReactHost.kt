// Stand-in for the React host (react-android's ReactHost, as Expo's ExpoReactHostFactory builds it):
// it holds the React context and the current activity, creates the React Native modules from the
// packages it was given and the Expo modules from expo-module.config.json when first needed, and
// plays the JavaScript runtime's part for callers: calling module functions by name with JavaScript
// values and listening to module events.
package com.facebook.react

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.JSValues
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import kotlin.reflect.full.starProjectedType

class ReactHost internal constructor(context: Context, private val packages: List<ReactPackage>) {
  /** The React context; null once the host is destroyed. */
  @Volatile var reactContext: ReactApplicationContext? = ReactApplicationContext(context)
    private set

  /** The activity last resumed, until it is destroyed. */
  @Volatile var currentActivity: Activity? = null
    private set

  private val appContext = AppContext(this)
  private var nativeModules: Map<String, NativeModule>? = null
  // React Native runs legacy module methods on its native-modules thread.
  private val nativeQueue = Executors.newSingleThreadExecutor { r -> Thread(r, "mqt_native_modules").apply { isDaemon = true } }

  fun onHostResume(activity: Activity?) {
    currentActivity = activity
  }

  fun onHostDestroy(activity: Activity?) {
    if (currentActivity === activity) currentActivity = null
  }

  /** Runs the Expo modules' OnDestroy and stops the host's queues. */
  fun destroy() {
    appContext.destroy()
    nativeQueue.shutdown()
    reactContext = null
  }

  // ---- Expo modules ----

  /** The Expo module JavaScript knows as [name] (`requireNativeModule(name)`). */
  fun expoModule(name: String): Module = appContext.registry.get(name).module

  /**
   * Calls [function] of the Expo module [module] with JavaScript values and returns its JavaScript
   * result, waiting for an async function; a failure is thrown as [CodedException].
   */
  fun call(module: String, function: String, args: List<Any?> = emptyList()): Any? = await(callAsync(module, function, args))

  /** As [call], without waiting. */
  fun callAsync(module: String, function: String, args: List<Any?> = emptyList()): CompletableFuture<Any?> =
    appContext.registry.get(module).call(function, args)

  /** Listens to [event] of [module]; the first listener of an event starts observing it. Close to remove. */
  fun addListener(module: String, event: String, listener: (Map<String, Any?>?) -> Unit): AutoCloseable =
    appContext.registry.get(module).addListener(event, listener)

  // ---- React Native modules ----

  /** The React Native module JavaScript knows as [name] (`NativeModules[name]`). */
  @Synchronized fun nativeModule(name: String): NativeModule {
    val modules = nativeModules ?: packages.flatMap { it.createNativeModules(requireNotNull(reactContext)) }
      .associateBy { it.getName() }.also { nativeModules = it }
    return modules[name] ?: throw IllegalArgumentException("Cannot find native module '$name'")
  }

  /** Calls the @ReactMethod [method] of [module] with JavaScript values and waits for its promise. */
  fun callNative(module: String, method: String, args: List<Any?> = emptyList()): Any? {
    val target = nativeModule(module)
    val m = target.javaClass.methods.firstOrNull { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
      ?: throw IllegalArgumentException("$module.$method is not a function")
    val result = CompletableFuture<Any?>()
    val promise = object : Promise {
      override fun resolve(value: Any?) {
        result.complete(JSValues.toJs(value))
      }

      override fun reject(code: String, throwable: Throwable?) {
        result.completeExceptionally(CodedException(code, throwable?.message ?: code, throwable))
      }
    }
    val values = m.parameterTypes.mapIndexed { i, type ->
      if (type == Promise::class.java) promise else JSValues.fromJs(args.getOrNull(i), type.kotlin.starProjectedType)
    }
    nativeQueue.execute {
      try {
        m.invoke(target, *values.toTypedArray())
      } catch (e: InvocationTargetException) {
        result.completeExceptionally(e.targetException)
      }
    }
    return await(result)
  }

  private fun await(future: CompletableFuture<Any?>): Any? = try {
    future.get()
  } catch (e: ExecutionException) {
    throw e.cause ?: e
  }
}
