package local.mornimane.manhwavault.offline.router

import java.util.ArrayList

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.selects.select

/** Suspends until any of [pending] completes and returns that one. */
internal suspend fun awaitFirstFinished(
    pending: ArrayList<Deferred<PageFetcher.TransferResult>>,
): Deferred<PageFetcher.TransferResult> =
    select {
        // onJoin fires on success or failure; the winning Deferred is returned unread.
        pending.forEach { d -> d.onJoin { d } }
    }
