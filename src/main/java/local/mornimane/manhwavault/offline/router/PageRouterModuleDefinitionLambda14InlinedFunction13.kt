package local.mornimane.manhwavault.offline.router

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PageRouterModuleDefinitionLambda14InlinedFunction13 : () -> KType {

  public override fun invoke(): KType {
    // Reports the non-null Boolean type, not Boolean?.
    return typeOf<Boolean>()
  }
}
