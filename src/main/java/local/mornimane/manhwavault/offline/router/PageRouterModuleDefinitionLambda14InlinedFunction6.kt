package local.mornimane.manhwavault.offline.router

import kotlin.Unit

class PageRouterModuleDefinitionLambda14InlinedFunction6 : (Array<Any?>) -> Any {

  public override fun invoke(args: Array<Any?>): Any {
    val s = args[0] as String?
    val generation = (args[1] as Number).toDouble()
    val index = (args[2] as Number).toDouble()
    PageRouterRegistry.current?.setReaderWindow(s, generation.toInt(), index.toInt())
    return Unit
  }
}
