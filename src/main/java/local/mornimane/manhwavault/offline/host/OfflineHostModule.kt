package local.mornimane.manhwavault.offline.host

import android.content.Context
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import local.mornimane.manhwavault.offline.contracts.EnsureRunningReason

/** The native host surface exposed to JS as `ManhwaVaultOfflineHost`. */
class OfflineHostModule : Module() {
  // Application context of the React context; throws when it is gone.
  private fun context(): Context =
      appContext.reactContext?.applicationContext ?: throw Exceptions.ReactContextLost()

  override fun definition() = ModuleDefinition {
    // JS looks the module up by this name, so renaming it breaks the JS side.
    Name("ManhwaVaultOfflineHost")

    // Install the activity tracker when the module is created and seed it with the current activity.
    OnCreate { appContext.reactContext?.let { ActivityTracker.install(it).seed(appContext.currentActivity) } }

    // ensureRunning(kickAuto, reason): parses the wire reason and returns the scheduler's result as its wire value.
    AsyncFunction("ensureRunning") { kickAuto: Boolean, reason: String ->
      val parsed = EnsureRunningReason.entries.find { it.wire == reason }
          ?: throw InvalidEnsureReasonException(reason)
      // An unknown reason string has already rejected the call by this point. context() is
      // resolved per call, so a lost React context also rejects it.
      OfflineRuntime.get(context()).hostScheduler.ensureRunning(kickAuto, parsed).wire
    }

    // noteUserIntent(): forwards a user-intent beat to the host scheduler.
    Function("noteUserIntent") { OfflineRuntime.get(context()).hostScheduler.noteUserIntent() }

    // consumeExitReasons(): the outstanding user-stop time, read-and-clear.
    AsyncFunction("consumeExitReasons") {
      val r = OfflineRuntime.get(context()).exitReasons
      // consume() clears the stored time, so a second call returns an empty map. JS gets {} when
      // no stop is outstanding.
      r.consume()?.let { mapOf("userStoppedAtMs" to it) } ?: emptyMap<String, Long>()
    }

    // Battery controls. requestIgnoreBatteryOptimizations() may show the system dialog and is
    // given the current Activity; openBatterySettings opens the battery settings screen.
    AsyncFunction("requestIgnoreBatteryOptimizations") {
      // currentActivity is null when no activity is current, and it is passed through unchanged.
      BatteryOptimization.request(context(), appContext.currentActivity)
    }
    AsyncFunction("openBatterySettings") {
      BatteryOptimization.openSettings(context(), appContext.currentActivity)
    }

    // getCapabilities(): the host capabilities under the process policy.
    AsyncFunction("getCapabilities") { HostCapabilitiesReader.read(context(), HostProcess.policy(context())) }
  }
}
