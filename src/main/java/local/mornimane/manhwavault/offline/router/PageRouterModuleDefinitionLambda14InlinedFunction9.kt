package local.mornimane.manhwavault.offline.router

import kotlin.Unit

class PageRouterModuleDefinitionLambda14InlinedFunction9 : (Array<Any?>) -> Any {

  public override fun invoke(args: Array<Any?>): Any {
    val s = args[0] as String?
    val index = (args[1] as Number).toDouble()
    PageRouterRegistry.current?.retryReaderPage(s, index.toInt())
    return Unit
  }
}
