package local.mornimane.manhwavault.offline.router

import kotlinx.coroutines.CoroutineScope

class PageRouterModuleDefinitionLambda14InlinedCoroutine9(
  private val module: PageRouterModule,
) : suspend (CoroutineScope, Array<Any?>) -> Any? {

  public override suspend fun invoke(scope: CoroutineScope, os: Array<Any?>): Any? {
    // Scope and arguments are ignored; only the constant false goes through guarded.
    return module.guarded { false }
  }
}
