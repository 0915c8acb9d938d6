package local.mornimane.manhwavault.offline.router

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PageRouterModuleDefinitionLambda14InlinedFunction4 : () -> KType {

  public override fun invoke(): KType {
    // Reports Double, though handlers accept any Number before converting.
    return typeOf<Double>()
  }
}
