package local.mornimane.manhwavault.offline.engine

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult

/**
 * Passes an event to the channel without suspending; returns the result of `trySend`.
 */
internal suspend fun reportEvent(channel: Channel<Conductor.Event>, event: Conductor.Event): ChannelResult<Unit> =
    channel.trySend(event)
