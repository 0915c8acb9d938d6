package local.mornimane.manhwavault.offline.host

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import local.mornimane.manhwavault.offline.contracts.ConditionsSource
import local.mornimane.manhwavault.offline.contracts.HostKind
import local.mornimane.manhwavault.offline.contracts.NetworkKind
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.ThermalLevel
import local.mornimane.manhwavault.offline.contracts.TransferConditions

/**
 * Live device conditions: network, power save, Data Saver, thermal status and
 * reader activity. Values update through callbacks and broadcasts; nothing polls.
 *
 * Every write to [conditions] goes through [MutableStateFlow.update], so two
 * callbacks firing at the same moment on different threads never drop a
 * transition.
 */
internal class DeviceConditions private constructor(
    private val context: Context,
    private val activity: ActivityState,
) : ConditionsSource {

    /**
     * The system service lookup may return null, so every later use of connectivity is null-safe.
     */
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    private val power = context.getSystemService(PowerManager::class.java)

    /**
     * Until start() publishes real values, the state reads as no network, no power save and a
     * normal thermal level.
     */
    private val state = MutableStateFlow(
        TransferConditions(
            network = NetworkKind.NONE,
            powerSave = false,
            thermal = ThermalLevel.NORMAL,
            readerFocused = false,
            readerScrolling = false,
            hostKind = HostKind.NONE,
            dataSaverOn = false,
        ),
    )
    override val conditions: StateFlow<TransferConditions> = state.asStateFlow()

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        /**
         * Callbacks can race: the loss of an earlier network may arrive after
         * the next one is already available. Only the loss of the tracked
         * network (or of any network when none is tracked) clears the state.
         */
        @Volatile
        private var current: Network? = null

        override fun onAvailable(network: Network) {
            current = network
            // Capabilities may still be null here, which maps to no usable network until
            // onCapabilitiesChanged delivers them.
            publishNetwork(network, connectivity?.getNetworkCapabilities(network))
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            current = network
            publishNetwork(network, capabilities)
        }

        override fun onLost(network: Network) {
            // A late loss of an earlier network must not wipe out the network that replaced it.
            if (current != null && current != network) return
            current = null
            publishNetwork(null, null)
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = when (intent.action) {
            PowerManager.ACTION_POWER_SAVE_MODE_CHANGED -> refreshPowerSave()
            ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED -> refreshDataSaver()
            else -> Unit
        }
    }

    /** Reader UI reports focus and active scrolling. */
    override fun setReaderActivity(focused: Boolean, scrolling: Boolean) {
        state.update { it.copy(readerFocused = focused, readerScrolling = scrolling) }
    }

    /** Records the kind of host that is running. */
    override fun setHostKind(kind: HostKind) {
        state.update { it.copy(hostKind = kind) }
    }

    /** Whether an activity of the app is currently resumed. */
    override val isActivityResumed: Boolean get() = activity.isResumed

    /**
     * Snapshots are read before the callbacks are registered. A default network callback is then
     * told about the current network, so any change in between is overwritten.
     */
    private fun start() {
        refreshPowerSave()
        refreshDataSaver()
        try {
            val network = connectivity?.activeNetwork
            publishNetwork(network, network?.let { connectivity?.getNetworkCapabilities(it) })
            // Needs the network state permission. A SecurityException is a RuntimeException and
            // lands in the catch below, leaving the snapshot in place.
            connectivity?.registerDefaultNetworkCallback(networkCallback)
        } catch (exception: RuntimeException) {
            HostLog.e("Network callback unavailable", exception)
        }

        val filter = IntentFilter().apply {
            addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
            addAction(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED)
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Only system broadcasts are expected; API 33+ requires an
                // explicit export flag.
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                // Before API 33 there is no export flag to pass.
                context.registerReceiver(receiver, filter)
            }
        } catch (exception: RuntimeException) {
            HostLog.e("Power and Data Saver receiver unavailable", exception)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && power != null) {
            try {
                // The current status is seeded first, so the state is not left at NORMAL while no
                // listener event has arrived.
                state.update { it.copy(thermal = ConditionsMapping.thermalLevel(power.currentThermalStatus)) }
                // Run the listener directly on the thread that delivers the
                // platform callback.
                power.addThermalStatusListener(Runnable::run) { status ->
                    state.update { it.copy(thermal = ConditionsMapping.thermalLevel(status)) }
                }
            } catch (exception: RuntimeException) {
                // Thermal is a health optimization; its absence must not disable
                // the host or prevent power, network, and activity monitoring.
                HostLog.w("Thermal status unavailable", exception)
            }
        }
    }

    private fun publishNetwork(network: Network?, capabilities: NetworkCapabilities?) {
        val kind = ConditionsMapping.networkKind(
            network != null && capabilities != null,
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true,
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true,
        )
        // An unchanged kind keeps the existing value, so collectors see no new emission.
        state.update { if (it.network == kind) it else it.copy(network = kind) }
    }

    private fun refreshPowerSave() {
        val powerSave = try {
            // A missing manager or a failing read counts as power save off.
            power?.isPowerSaveMode == true
        } catch (_: RuntimeException) {
            false
        }
        state.update { if (it.powerSave == powerSave) it else it.copy(powerSave = powerSave) }
    }

    private fun refreshDataSaver() {
        val dataSaverOn = try {
            // A missing manager, a failing read or a status that does not map all count as Data
            // Saver off.
            connectivity?.restrictBackgroundStatus?.let { ConditionsMapping.dataSaverOn(it) } == true
        } catch (_: RuntimeException) {
            false
        }
        state.update { if (it.dataSaverOn == dataSaverOn) it else it.copy(dataSaverOn = dataSaverOn) }
    }

    companion object {
        /**
         * Creates and starts a conditions source bound to the application
         * context. [policy] is part of the factory shape and is not read here.
         */
        fun create(context: Context, policy: OfflinePolicy): ConditionsSource {
            // Registrations outlive the caller, so they are bound to the application context
            // rather than to the passed context.
            val app = context.applicationContext
            val activity = ActivityTracker.install(app)
            // start() runs exactly once, here. The private constructor means no unstarted instance
            // can be handed out.
            return DeviceConditions(app, activity).also { it.start() }
        }
    }
}
