package local.mornimane.manhwavault.offline.router

import kotlin.Unit

class PageRouterModuleDefinitionLambda14InlinedFunction11 : (Array<Any?>) -> Any {

  public override fun invoke(args: Array<Any?>): Any {
    // A null chapterId is forwarded as is; with no current registry, nothing happens.
    val chapterId = args[0] as String?
    PageRouterRegistry.current?.closeReaderChapter(chapterId)
    return Unit
  }
}
