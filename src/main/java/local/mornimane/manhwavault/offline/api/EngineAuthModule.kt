/*
 * Exposes engine-token configuration and per-owner session calls to JavaScript, passing each to
 * the gateway's auth manager after converting arguments through EngineAuthBridge. On creation the
 * module adds a listener to that auth manager and forwards each snapshot as an `onAuthState`
 * event. On destruction it removes the same listener from the gateway it was added to. Each
 * owner-scoped call checks its owner string with requireOwner before delegating.
 */
package local.mornimane.manhwavault.offline.api

import android.content.Context
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * The `ManhwaVaultEngineAuth` module: the engine-token lifecycle as thin facades over the
 * gateway's [EngineAuthManager].
 */
class EngineAuthModule : Module() {
  /**
   * Resolved on each access, so a lost React context makes a call throw ReactContextLost.
   */
  private val context: Context
    get() = appContext.reactContext?.applicationContext ?: throw Exceptions.ReactContextLost()

  /**
   * Obtained per call, so functions work even when OnCreate returned early and registered no
   * listener.
   */
  private fun gateway(): ApiGatewayImpl = ApiGatewayImpl.obtain(context)

  // Auth state changes reach the JS surface through the `onAuthState` event.
  private var listenedGateway: ApiGatewayImpl? = null
  /**
   * Both fields are kept so OnDestroy removes the exact listener instance from the gateway it was
   * registered on, not from whatever obtain returns later.
   */
  private var listener: AuthStateListener? = null

  override fun definition() = ModuleDefinition {
    Name("ManhwaVaultEngineAuth")
    Events("onAuthState")

    OnCreate {
      // If no context is available, no listener is registered and `onAuthState` is
      // never emitted for this module instance.
      val reactContext = appContext.reactContext ?: return@OnCreate
      val applicationContext = reactContext.applicationContext ?: return@OnCreate
      val impl = ApiGatewayImpl.obtain(applicationContext)
      val stateListener = object : AuthStateListener {
        override fun onAuthState(snapshot: EngineAuthSnapshot) {
          sendEvent("onAuthState", EngineAuthBridge.stateEvent(snapshot))
        }
      }
      listener = stateListener
      listenedGateway = impl
      impl.auth.addStateListener(stateListener)
    }

    OnDestroy {
      // Both fields stay null when OnCreate returned early, so nothing is removed in that case.
      listener?.let { l -> listenedGateway?.auth?.removeStateListener(l) }
      listener = null
      listenedGateway = null
    }

    // ---- configuration ----------------------------------

    AsyncFunction("configure") { record: EngineAuthConfigRecord ->
      gateway().configure(EngineAuthBridge.config(record.apiBase, record.anonKey, record.appVersion))
    }

    // ---- token / session lifecycle ----------------------

    AsyncFunction("getAuthState") { owner: String ->
      EngineAuthBridge.stateMap(gateway().auth.publishedSnapshot(EngineAuthBridge.requireOwner(owner)))
    }

    // The three timestamps reach EngineAuthBridge.grant unchanged, and it builds the grant from
    // them.
    AsyncFunction("storeEngineToken") { owner: String, record: EngineTokenGrantRecord ->
      gateway().auth.storeGrant(
        EngineAuthBridge.requireOwner(owner),
        EngineAuthBridge.grant(
          record.token,
          record.expiresAtMs,
          record.renewAfterMs,
          record.absoluteExpiresAtMs,
        ),
      )
    }

    // Registered as a synchronous function rather than an AsyncFunction.
    Function("setBorrowedAccessToken") { owner: String, token: String?, expiresAtMs: Double ->
      gateway().auth.setBorrowed(EngineAuthBridge.requireOwner(owner), token, EngineAuthBridge.borrowedExpiry(expiresAtMs))
    }

    AsyncFunction("clearOwner") { owner: String ->
      gateway().auth.clearOwner(EngineAuthBridge.requireOwner(owner))
    }

    AsyncFunction("debugExpireEngineToken") { owner: String ->
      gateway().auth.debugExpire(EngineAuthBridge.requireOwner(owner))
    }
  }
}
