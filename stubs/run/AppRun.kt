// Stand-in for the app's JavaScript side (part of the host stand-in, not app code): the player the start
// command runs. It starts the app as Android does, as far as Robolectric allows (MainApplication, then the
// manifest's androidx-startup provider, which initializes WorkManager, then MainActivity, on a device that is
// online and has free storage, which Robolectric's defaults are not), starts the backend
// stand-in with the library the input file gives, and plays the file's calls in order through the React host
// as the JavaScript runtime makes them, printing each result, error code and event. At the end it lists the
// files under the offline folder and stops the backend. An unexpected error fails the run.
//
// Input file (JSON, path in the system property `app.calls`):
//   {"library": {BackendLibrary.fromJson's format} or "a-library-file.json", "calls": [step, ...]}, a step being
//   {"module": M, "function": F, "args": [...]}  calls an Expo module function (what requireNativeModule(M).F does)
//   {"native": M, "method": F, "args": [...]}    calls a React Native module method (NativeModules[M].F)
//   {"module": M, "event": E, "waitFor": {...}, "timeoutMs": N}  waits for an event whose body holds waitFor
//   {"workInfo": NAME}                            prints the states of WorkManager's unique work NAME
// A call may carry "expectError": CODE; any step may carry "as": NAME, saving its result (or event body).
// Every event a wait names is listened to from the start and printed as it comes. In args and waitFor, the
// string "$name" (or "$name.key.0...") stands for a value: apiBase, anonKey, documentDirectory (the app's files
// folder as a file:// URI ending in '/'), engineGrant (a grant the backend mints, as storeEngineToken takes it),
// borrowedToken, nowMs, or what a step saved "as" name; "${name}" inside a longer string stands for its text.
package stubs.run

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import local.mornimane.manhwavault.MainActivity
import local.mornimane.manhwavault.MainApplication
import local.mornimane.manhwavault.offline.contracts.JsonArray
import local.mornimane.manhwavault.offline.contracts.JsonBool
import local.mornimane.manhwavault.offline.contracts.JsonNull
import local.mornimane.manhwavault.offline.contracts.JsonNumber
import local.mornimane.manhwavault.offline.contracts.JsonObject
import local.mornimane.manhwavault.offline.contracts.JsonString
import local.mornimane.manhwavault.offline.contracts.JsonValue
import local.mornimane.manhwavault.offline.contracts.MiniJson
import local.mornimane.manhwavault.offline.contracts.OfflineLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import stubs.backend.BackendLibrary
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplication::class)
class AppRun {
  private class Event(val module: String, val name: String, val body: Map<String, Any?>?) {
    var printed = false
    var taken = false
  }

  private val events = CopyOnWriteArrayList<Event>()
  private val saved = HashMap<String, Any?>()
  private lateinit var backend: BackendStandIn
  private var lastIdle = System.nanoTime()

  @Test
  fun run() {
    val file = File(requireNotNull(System.getProperty("app.calls")) { "name the input file: -Dapp.calls=FILE" })
      .let { if (it.isAbsolute) it else File(System.getProperty("basedir"), it.path) }
    val input = MiniJson.parse(file.readText()) as JsonObject
    val library = input["library"].let { if (it is JsonString) File(file.absoluteFile.parentFile, it.value).readText() else MiniJson.stringify(it!!) }
    // Before anything builds an HTTP client: BackendStandIn.start installs the trust in its certificate.
    backend = BackendStandIn(BackendLibrary.fromJson(library)).start()
    try {
      val app = RuntimeEnvironment.getApplication()
      // The device is online (Wi-Fi, validated): Robolectric's default network is an unvalidated mobile one.
      val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val capabilities = ShadowNetworkCapabilities.newInstance().also { caps ->
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_METERED).forEach { shadowOf(caps).addCapability(it) }
      }
      shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
      // ...and has free storage (64 GiB, half free, in 4 KiB blocks): Robolectric's file systems report none.
      ShadowStatFs.registerStats("/", 16_777_216, 8_388_608, 8_388_608)
      // Android creates the manifest's providers at process start; Robolectric leaves it to the run.
      Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
      Robolectric.buildActivity(MainActivity::class.java).setup()
      val host = (app as ReactApplication).reactHost
      saved["documentDirectory"] = "file://${app.filesDir.absolutePath}/"
      val steps = (input["calls"] as JsonArray).items.map { js(it) as Map<*, *> }
      steps.filter { it["event"] != null }.map { it["module"] as String to it["event"] as String }.distinct().forEach { (m, e) ->
        host.addListener(m, e) { body -> events += Event(m, e, body) }
      }
      steps.forEach { step -> play(host, step); idle() }
      val root = OfflineLayout.legacyOwnerRoot(app.filesDir)
      println("files under $root:")
      root.walk().filter { it.isFile }.sorted().forEach { println("  ${it.relativeTo(root)} (${it.length()} bytes)") }
    } finally {
      backend.close()
    }
  }

  private fun play(host: ReactHost, step: Map<*, *>) {
    val args = (step["args"] as List<*>?).orEmpty()
    val result: Any? = when {
      step["event"] != null -> waitFor(step)
      step["workInfo"] != null -> {
        val name = step["workInfo"] as String
        println("> work $name")
        await(CompletableFuture.supplyAsync { WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(name).get() })
          .map { it.state.name }.also { println("  = $it") }
      }
      else -> {
        val native = step["native"] as String?
        val module = native ?: step["module"] as String
        val function = (step["method"] ?: step["function"]) as String
        println("> $module.$function(${args.joinToString(", ") { text(it) }})")
        val values = args.map(::resolve)
        val outcome = try {
          Result.success(await(if (native != null) CompletableFuture.supplyAsync { host.callNative(module, function, values) } else host.callAsync(module, function, values)))
        } catch (e: Throwable) {
          Result.failure(e)
        }
        val expected = step["expectError"] as String?
        val error = outcome.exceptionOrNull()
        val code = (error as? CodedException)?.code
        when {
          error != null && code != null && code == expected -> println("  ! $code (expected): ${error.message}")
          error != null -> { println("  ! ${code ?: error.javaClass.name}: ${error.message}"); throw AssertionError("$module.$function failed", error) }
          expected != null -> throw AssertionError("$module.$function succeeded; expected error $expected")
          else -> println("  = ${text(outcome.getOrNull())}")
        }
        outcome.getOrNull()
      }
    }
    (step["as"] as String?)?.let { saved[it] = result }
  }

  /** Waits for the first event not yet taken whose body holds everything in waitFor. */
  private fun waitFor(step: Map<*, *>): Map<String, Any?>? {
    val module = step["module"] as String
    val name = step["event"] as String
    val pattern = resolve(step["waitFor"])
    val timeoutMs = (step["timeoutMs"] as Double?)?.toLong() ?: 60_000L
    println("> wait $module.$name${if (pattern != null) " " + text(pattern) else ""}")
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
      val event = events.firstOrNull { !it.taken && it.module == module && it.name == name && matches(pattern, it.body) }
      if (event != null) {
        event.taken = true
        printEvents()
        return event.body
      }
      if (System.currentTimeMillis() > deadline) throw AssertionError("no $module.$name matching ${text(pattern)} within $timeoutMs ms")
      idle()
      Thread.sleep(20)
    }
  }

  /** Runs what modules posted to the main thread, with the main looper's clock following real time. */
  private fun idle() {
    val now = System.nanoTime()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - lastIdle))
    lastIdle = now
    printEvents()
  }

  private fun printEvents() {
    events.filter { !it.printed }.forEach { it.printed = true; println("  event ${it.module}.${it.name} ${text(it.body)}") }
  }

  private fun <T> await(future: CompletableFuture<T>): T {
    while (!future.isDone) {
      idle()
      Thread.sleep(5)
    }
    return try {
      future.get()
    } catch (e: java.util.concurrent.ExecutionException) {
      throw e.cause ?: e
    }
  }

  private fun matches(pattern: Any?, value: Any?): Boolean = when (pattern) {
    null -> true
    is Map<*, *> -> value is Map<*, *> && pattern.all { (k, v) -> matches(v, value[k]) && (v != null || value.containsKey(k)) }
    is List<*> -> value is List<*> && value.size == pattern.size && pattern.indices.all { matches(pattern[it], value[it]) }
    is Number -> value is Number && value.toDouble() == pattern.toDouble()
    else -> pattern == value
  }

  private fun resolve(value: Any?): Any? = when (value) {
    is String -> Regex("^\\$(\\w+)((\\.\\w+)*)$").matchEntire(value)?.let { m ->
      m.groupValues[2].split('.').drop(1).fold(variable(m.groupValues[1])) { at, key ->
        if (at is List<*>) at[key.toInt()] else (at as Map<*, *>)[key]
      }
    } ?: Regex("\\$\\{(\\w+)}").replace(value) { variable(it.groupValues[1]).toString() }
    is Map<*, *> -> value.entries.associate { (k, v) -> k to resolve(v) }
    is List<*> -> value.map(::resolve)
    else -> value
  }

  private fun variable(name: String): Any? = when (name) {
    "apiBase" -> backend.apiBase
    "anonKey" -> backend.anonKey
    "engineGrant" -> backend.mintGrant().let {
      mapOf("token" to it.token, "expiresAtMs" to it.expiresAtMs.toDouble(), "renewAfterMs" to it.renewAfterMs.toDouble(),
        "absoluteExpiresAtMs" to it.absoluteExpiresAtMs.toDouble())
    }
    "borrowedToken" -> backend.borrowedToken()
    "nowMs" -> System.currentTimeMillis().toDouble()
    else -> if (saved.containsKey(name)) saved[name] else throw IllegalArgumentException("unknown \$$name")
  }

  /** A JSON value as JavaScript sees it: numbers are Double. */
  private fun js(value: JsonValue): Any? = when (value) {
    is JsonObject -> value.fields.mapValuesTo(LinkedHashMap()) { js(it.value) }
    is JsonArray -> value.items.map(::js)
    is JsonString -> value.value
    is JsonNumber -> value.toDouble()
    is JsonBool -> value.value
    JsonNull -> null
  }

  private fun json(value: Any?): JsonValue = when (value) {
    null -> JsonNull
    is String -> JsonString(value)
    is Boolean -> JsonBool(value)
    is Number -> JsonNumber.of(value.toDouble())
    is Map<*, *> -> JsonObject(value.entries.associateTo(LinkedHashMap()) { (k, v) -> k.toString() to json(v) })
    is Iterable<*> -> JsonArray(value.map(::json))
    else -> JsonString(value.toString())
  }

  private fun text(value: Any?): String = MiniJson.stringify(json(value))
}
