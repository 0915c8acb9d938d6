/*
 * Supplies the reflected KType of nullable Long through a no-argument function.
 */
package local.mornimane.manhwavault.offline.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object NullableLongKType : () -> KType { override fun invoke(): KType = typeOf<Long?>() }
