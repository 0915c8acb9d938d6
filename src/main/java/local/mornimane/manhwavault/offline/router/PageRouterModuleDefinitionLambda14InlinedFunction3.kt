package local.mornimane.manhwavault.offline.router

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PageRouterModuleDefinitionLambda14InlinedFunction3 : () -> KType {

  public override fun invoke(): KType {
    // Non-null String type; the handlers still cast with String?.
    return typeOf<String>()
  }
}
