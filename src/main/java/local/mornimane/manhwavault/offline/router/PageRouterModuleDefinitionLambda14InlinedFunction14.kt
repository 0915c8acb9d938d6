package local.mornimane.manhwavault.offline.router

import kotlin.Unit

class PageRouterModuleDefinitionLambda14InlinedFunction14 : (Array<Any?>) -> Any {

  public override fun invoke(args: Array<Any?>): Any {
    // Both casts are non-null, so a null or non-Boolean entry throws before setReaderActivity.
    val pageRouter = args[0] as Boolean
    val downloadRunning = args[1] as Boolean
    PageRouterRegistry.current?.setReaderActivity(pageRouter, downloadRunning)
    return Unit
  }
}
