package local.mornimane.manhwavault.offline.router

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PageRouterModuleDefinitionLambda14InlinedFunction12 : () -> KType {

  public override fun invoke(): KType {
    // Non-null Boolean type; each call builds its KType again.
    return typeOf<Boolean>()
  }
}
