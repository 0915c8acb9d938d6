package local.mornimane.manhwavault.offline.router

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PageRouterModuleDefinitionLambda14InlinedCoroutine7 : () -> KType {

  public override fun invoke(): KType {
    // typeOf captures the non-null String type, so isMarkedNullable is false.
    return typeOf<String>()
  }
}
