package local.mornimane.manhwavault.offline.router

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PageRouterModuleDefinitionLambda14InlinedFunction7 : () -> KType {

  public override fun invoke(): KType {
    // Reports the non-null String type, not String?.
    return typeOf<String>()
  }
}
