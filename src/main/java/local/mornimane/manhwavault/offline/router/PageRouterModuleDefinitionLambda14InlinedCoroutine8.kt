package local.mornimane.manhwavault.offline.router

import kotlinx.coroutines.CoroutineScope

class PageRouterModuleDefinitionLambda14InlinedCoroutine8(
  private val module: PageRouterModule,
) : suspend (CoroutineScope, Array<Any?>) -> Any? {

  public override suspend fun invoke(scope: CoroutineScope, os: Array<Any?>): Any? {
    // A null entry passes through; a non-String value throws before guarded runs.
    val s = os[0] as String?
    module.guarded { PageRouterRegistry.current?.cancelReaderOpen(s) }
    // Always returns Unit, not the result of cancelReaderOpen.
    return Unit
  }
}
