package local.mornimane.manhwavault.offline.router

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PageRouterModuleDefinitionLambda14InlinedFunction8 : () -> KType {

  public override fun invoke(): KType {
    // Double type; integer arguments also pass the handlers' Number cast.
    return typeOf<Double>()
  }
}
