package local.mornimane.manhwavault.offline.engine

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult

/**
 * Reicht ein Event ohne zu suspendieren an den Kanal weiter; das Ergebnis von `trySend` wird zurueckgegeben.
 */
internal suspend fun reportEvent(channel: Channel<Conductor.Event>, event: Conductor.Event): ChannelResult<Unit> =
    channel.trySend(event)
