/*
 * Exposes a page router to JavaScript as an Expo module. Each JS call finds the router through
 * router(), runs the router method inside guarded or guardedSync, and converts arguments and
 * results with ReaderBridge. The router comes from PageRouterRegistry; when it is absent,
 * obtaining OfflineRuntime is relied on to fill the registry. The first successful lookup also
 * attaches a single reader listener, whose detach handle OnDestroy invokes and clears.
 */
package local.mornimane.manhwavault.offline.router

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.isActive
import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.host.OfflineRuntime
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

/**
 * JS-reachable page-router module.
 *
 * Every router failure is rethrown as a CodedException whose `code` is the
 * ErrorClass wire token. Reader events from the router are delivered to JS
 * through the `onReaderEvent` event.
 */
class PageRouterModule : Module() {

    /** Removes the router's reader listener; attached lazily on first router
     * access and released when the module is destroyed. */
    @Volatile
    private var detach: (() -> Unit)? = null

    /**
     * When message is null, the ErrorClass wire token doubles as the message, so JS always
     * receives a non-null message.
     */
    private fun failure(errorClass: ErrorClass, message: String?, cause: Throwable? = null): CodedException =
        CodedException(ReaderBridge.errorCode(errorClass), message ?: errorClass.wire, cause)

    fun router(): PageRouterImpl {
        // Fast path skips the offline runtime once the router exists.
        val cached = PageRouterRegistry.current
        // The fast path still goes through attached, so the listener is added whichever path first
        // finds the router.
        if (cached != null) return attached(cached)
        val ctx = appContext.reactContext
            ?.applicationContext
            ?: throw failure(ErrorClass.AUTH_UNAVAILABLE, "React context unavailable")
        try {
            // Obtaining the offline runtime is expected to register the page router.
            OfflineRuntime.get(ctx)
        } catch (e: RuntimeException) {
            // Only RuntimeException is wrapped here; any other throwable from OfflineRuntime.get
            // propagates as it is.
            throw failure(ErrorClass.AUTH_UNAVAILABLE, "offline runtime unavailable: ${e.message}", e)
        }
        // The registry is read again after the runtime call. If the runtime did not register a
        // router, the call fails with AUTH_UNAVAILABLE instead of returning null.
        val router = PageRouterRegistry.current
            ?: throw failure(ErrorClass.AUTH_UNAVAILABLE, "page router unavailable")
        return attached(router)
    }

    private fun attached(router: PageRouterImpl): PageRouterImpl {
        // This is double-checked locking on the volatile field. The outer check skips the lock
        // once a listener exists, and the inner check stops two racing threads from both adding a
        // listener.
        if (detach == null) {
            synchronized(this) {
                if (detach == null) {
                    detach = router.addReaderListener { event ->
                        sendEvent("onReaderEvent", ReaderBridge.eventMap(event))
                    }
                }
            }
        }
        // Once detach is set, later routers passed in are returned without a listener of their
        // own.
        return router
    }

    suspend fun <T> guarded(block: suspend () -> T): T = try {
        block()
    } catch (f: RouterFailure) {
        throw failure(f.errorClass, f.message, f)
    } catch (e: CancellationException) {
        // If the calling coroutine itself was cancelled, the exception is rethrown so normal
        // coroutine cancellation proceeds. A CancellationException raised by the block while the
        // caller is still active is reported to JS as CANCELLED.
        if (!coroutineContext.isActive) throw e
        throw failure(ErrorClass.CANCELLED, "reader request cancelled", e)
    }

    /**
     * This is the synchronous counterpart. It maps RouterFailure only, and any other exception
     * passes through untouched.
     */
    fun <T> guardedSync(block: () -> T): T = try {
        block()
    } catch (f: RouterFailure) {
        throw failure(f.errorClass, f.message, f)
    }

    override fun definition() = ModuleDefinition {
        Name("ManhwaVaultPageRouter")
        Events("onReaderEvent")

        OnDestroy {
            detach?.invoke()
            // Resetting to null lets a later attached call register a fresh listener.
            detach = null
        }

        AsyncFunction("openReaderChapter") Coroutine { requestId: String, request: Map<String, Any?> ->
            guarded {
                // router() is called twice here; the second call returns through the cached fast
                // path.
                ReaderBridge.sessionMap(
                    router().openReaderChapter(requestId, ReaderBridge.openParams(request, router().readerOwnerFallback())),
                )
            }
        }

        Function("cancelReaderOpen") { requestId: String ->
            guardedSync { router().cancelReaderOpen(requestId) }
        }

        Function("setReaderWindow") { sessionId: String, firstVisible: Double, lastVisible: Double ->
            guardedSync {
                router().setReaderWindow(
                    sessionId,
                    firstVisible.toInt(),
                    lastVisible.toInt(),
                )
            }
        }

        // JS numbers arrive as Double. toInt truncates, so 3.9 becomes 3, and NaN becomes 0.
        Function("retryReaderPage") { sessionId: String, index: Double ->
            guardedSync { router().retryReaderPage(sessionId, index.toInt()) }
        }

        // A null request map from JS is handed to ReaderBridge.releaseRef as is.
        AsyncFunction("switchReaderRelease") Coroutine { sessionId: String, request: Map<String, Any?>? ->
            guarded {
                ReaderBridge.sessionMap(router().switchReaderRelease(
                    sessionId,
                    ReaderBridge.releaseRef(request),
                ))
            }
        }

        Function("closeReaderChapter") { sessionId: String ->
            guardedSync { router().closeReaderChapter(sessionId) }
        }

        Function("setReaderActivity") { focused: Boolean, scrolling: Boolean ->
            guardedSync { router().setReaderActivity(focused, scrolling) }
        }

        // The assignment yields Unit, so the JS promise resolves with no value.
        AsyncFunction("setSourceMode") Coroutine { mode: String ->
            guarded { router().sourceMode = ReaderBridge.sourceMode(mode) }
        }

        AsyncFunction("getHealthSnapshot") Coroutine { ->
            guarded { ReaderBridge.healthMap(router().healthSnapshot()) }
        }

        AsyncFunction("setDebugFamilyThrottle") Coroutine { family: String, bytesPerSecRaw: Double, durationMsRaw: Double ->
            guarded {
                // Same truncation as the page index: 2.5 bytes per second becomes 2.
                val bytesPerSec = bytesPerSecRaw.toLong()
                // toLong also maps NaN to 0 and clamps values beyond the Long range to its bounds.
                val durationMs = durationMsRaw.toLong()
                router().setDebugFamilyThrottle(family, bytesPerSec, durationMs)
            }
        }
    }
}
