package local.mornimane.manhwavault.offline.router

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PageRouterModuleDefinitionLambda14InlinedFunction1 : () -> KType {

  public override fun invoke(): KType {
    // Non-null String type; a fresh KType is built on each call.
    return typeOf<String>()
  }
}
