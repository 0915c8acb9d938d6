// Stand-in for the `expo` package's Android entry points: ExpoReactHostFactory (builds the React
// host), ApplicationLifecycleDispatcher (calls the Expo packages' application listeners),
// ReactActivityDelegateWrapper, and the list Expo autolinking generates from expo-module.config.json.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.core.interfaces.Package
import java.io.File
import java.lang.reflect.Modifier
import java.net.JarURLConnection
import org.json.JSONObject

/**
 * This stub hands both arguments straight to ReactHost, while Expo's factory builds its own host
 * delegate (bundle loading, Expo's React host listeners) around them.
 */
object ExpoReactHostFactory {
  @JvmStatic fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ReactHost(context, packageList)
}

object ApplicationLifecycleDispatcher {
  private var listenersOf: Application? = null
  private var listeners: List<ApplicationLifecycleListener> = emptyList()

  @Synchronized private fun listeners(application: Application): List<ApplicationLifecycleListener> {
    if (listenersOf !== application) {
      listeners = ExpoModulesPackageList.packages.flatMap { it.createApplicationLifecycleListeners(application) }
      listenersOf = application
    }
    return listeners
  }

  @JvmStatic fun onApplicationCreate(application: Application) {
    listeners(application).forEach { it.onCreate(application) }
  }

  @JvmStatic fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    listeners(application).forEach { it.onConfigurationChanged(newConfig) }
  }
}

/**
 * Here only onResume and onDestroy reach the wrapped delegate, and isNewArchitectureEnabled is
 * ignored; Expo's wrapper also forwards the other activity callbacks and calls the Expo packages'
 * activity lifecycle listeners.
 */
@Suppress("UNUSED_PARAMETER")
class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  override fun onResume() = delegate.onResume()

  override fun onDestroy() = delegate.onDestroy()
}

/**
 * What Expo autolinking generates from each expo-module.config.json on the class path
 * (`{"platforms":["android"],"android":{"modules":[...]}}`): the module classes it lists, and the
 * Expo packages, which autolinking finds beside the config as classes named `*Package` that
 * implement [Package].
 */
internal object ExpoModulesPackageList {
  private const val CONFIG = "expo-module.config.json"
  private val loader = ExpoModulesPackageList::class.java.classLoader

  private val configs: List<Pair<java.net.URL, JSONObject>> by lazy {
    loader.getResources(CONFIG).toList().distinct().map { it to JSONObject(it.readText()) }.filter { (_, json) ->
      json.optJSONArray("platforms")?.let { p -> (0 until p.length()).any { p.getString(it) == "android" } } == true
    }
  }

  val modules: List<String> by lazy {
    configs.flatMap { (_, json) ->
      val list = json.optJSONObject("android")?.optJSONArray("modules")
      (0 until (list?.length() ?: 0)).map { list!!.getString(it) }
    }
  }

  val packages: List<Package> by lazy {
    configs.flatMap { (url, _) -> classNamesBeside(url) }.filter { it.endsWith("Package") }.distinct().mapNotNull { name ->
      try {
        val cls = Class.forName(name, false, loader)
        val concrete = !cls.isInterface && !Modifier.isAbstract(cls.modifiers)
        if (concrete && Package::class.java.isAssignableFrom(cls)) cls.getDeclaredConstructor().newInstance() as Package else null
      } catch (e: ReflectiveOperationException) {
        System.err.println("expo: package $name is not available: $e"); null
      } catch (e: LinkageError) {
        System.err.println("expo: package $name is not available: $e"); null
      }
    }
  }

  /** Top-level class names in the class-path root (folder or jar) that holds the config at [url]. */
  private fun classNamesBeside(url: java.net.URL): List<String> {
    val paths = when (url.protocol) {
      "file" -> File(url.toURI()).parentFile.let { root ->
        root.walk().filter { it.isFile }.map { it.relativeTo(root).invariantSeparatorsPath }.toList()
      }
      "jar" -> (url.openConnection() as JarURLConnection).jarFile.entries().toList().map { it.name }
      else -> emptyList()
    }
    return paths.filter { it.endsWith(".class") && '$' !in it }.map { it.removeSuffix(".class").replace('/', '.') }
  }
}
