/*
 * Declares the seam through which the offline runtime's parts are built, and its signatures fix a
 * build order: the conditions source and API gateway need only context, clock and policy, the page
 * router needs both of them, and the engine needs the router, both of those and a host controller.
 */
package local.mornimane.manhwavault.offline.host

import android.content.Context

import local.mornimane.manhwavault.offline.contracts.ApiGateway
import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.ConditionsSource
import local.mornimane.manhwavault.offline.contracts.EngineControl
import local.mornimane.manhwavault.offline.contracts.HostController
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.PageRouter

/**
 * Factory through which the offline host obtains its runtime dependencies: the conditions source,
 * the API gateway, the page router and the engine.
 */
interface RuntimeWiring {
    fun conditions(context: Context, policy: OfflinePolicy): ConditionsSource
    fun apiGateway(context: Context, clock: Clock, policy: OfflinePolicy): ApiGateway
    fun pageRouter(
        context: Context,
        api: ApiGateway,
        conditions: ConditionsSource,
        clock: Clock,
        policy: OfflinePolicy,
    ): PageRouter
    /**
     * The host controller is the one dependency here that none of these methods produces, so the
     * caller must supply it.
     */
    fun engine(
        context: Context,
        router: PageRouter,
        api: ApiGateway,
        conditions: ConditionsSource,
        clock: Clock,
        policy: OfflinePolicy,
        hostController: HostController,
    ): EngineControl
}
