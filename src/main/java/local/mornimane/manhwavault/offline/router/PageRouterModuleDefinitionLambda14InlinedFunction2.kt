package local.mornimane.manhwavault.offline.router

import kotlin.Unit

class PageRouterModuleDefinitionLambda14InlinedFunction2 : (Array<Any?>) -> Any {

  public override fun invoke(args: Array<Any?>): Any {
    // Unlike the suspend handler, this calls cancelReaderOpen directly, outside guarded.
    val s = args[0] as String?
    PageRouterRegistry.current?.cancelReaderOpen(s)
    return Unit
  }
}
