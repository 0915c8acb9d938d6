/*
 * Returns the non-null String KType whenever this function object is invoked.
 */
package local.mornimane.manhwavault.offline.engine

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object PauseStringKType : () -> KType { override fun invoke(): KType = typeOf<String>() }
