/*
 * Supplies the default RuntimeWiring by handing each call to a concrete create factory. The
 * outputs feed one another: the conditions source and the API gateway go into the page router, and
 * all three go into the engine. A caller must therefore build them in that order.
 */
package local.mornimane.manhwavault.offline.host

import android.content.Context
import local.mornimane.manhwavault.offline.api.ApiGatewayImpl
import local.mornimane.manhwavault.offline.contracts.ApiGateway
import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.ConditionsSource
import local.mornimane.manhwavault.offline.contracts.EngineControl
import local.mornimane.manhwavault.offline.contracts.HostController
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.PageRouter
import local.mornimane.manhwavault.offline.engine.OfflineEngineImpl
import local.mornimane.manhwavault.offline.router.PageRouterImpl

/**
 * As an object with no fields, the wiring keeps no state of its own between calls.
 */
object DefaultRuntimeWiring : RuntimeWiring {
    override fun conditions(
        context: Context,
        policy: OfflinePolicy,
    ): ConditionsSource = DeviceConditions.create(context, policy)

    /**
     * The gateway depends only on the context, clock and policy, not on the conditions source.
     */
    override fun apiGateway(
        context: Context,
        clock: Clock,
        policy: OfflinePolicy,
    ): ApiGateway = ApiGatewayImpl.create(context, clock, policy)

    /**
     * The router needs an already-built gateway and conditions source.
     */
    override fun pageRouter(
        context: Context,
        api: ApiGateway,
        conditions: ConditionsSource,
        clock: Clock,
        policy: OfflinePolicy,
    ): PageRouter = PageRouterImpl.create(context, api, conditions, clock, policy)

    /**
     * Every input except hostController comes from the other methods here.
     */
    override fun engine(
        context: Context,
        router: PageRouter,
        api: ApiGateway,
        conditions: ConditionsSource,
        clock: Clock,
        policy: OfflinePolicy,
        hostController: HostController,
    ): EngineControl = OfflineEngineImpl.create(context, router, api, conditions, clock, policy, hostController)
}
