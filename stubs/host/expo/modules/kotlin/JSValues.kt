// Stand-in for the value conversion of Expo's JavaScript bridge (expo-modules-core): JavaScript
// values (numbers as Double, objects as Map, arrays as List, strings, booleans, null) are converted
// to the parameter types a function declares, and results and event bodies back to JavaScript values.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.isSuperclassOf
import kotlin.reflect.jvm.javaField
import kotlin.reflect.typeOf

internal object JSValues {
  /** Converts call arguments; trailing arguments JavaScript left out count as undefined (null). */
  fun arguments(args: List<Any?>, types: List<KType>): List<Any?> {
    val required = types.indexOfLast { !it.isMarkedNullable } + 1
    if (args.size !in required..types.size) {
      throw CodedException("ERR_INVALID_ARGS_NUMBER", "Received ${args.size} arguments, but ${types.size} was expected", null)
    }
    return types.mapIndexed { i, type ->
      val value = args.getOrNull(i)
      try {
        fromJs(value, type)
      } catch (e: RuntimeException) {
        throw CodedException(
          "ERR_ARGUMENT_CAST",
          "Argument ${i + 1} cannot be cast to type $type (received ${value?.javaClass?.simpleName})",
          e,
        )
      }
    }
  }

  fun fromJs(value: Any?, type: KType): Any? {
    if (value == null) {
      require(type.isMarkedNullable) { "Cannot assign null to $type" }
      return null
    }
    val cls = type.classifier as? KClass<*> ?: return value
    return when {
      cls == Double::class -> (value as Number).toDouble()
      cls == Int::class -> (value as Number).toInt()
      cls == Long::class -> (value as Number).toLong()
      cls == Float::class -> (value as Number).toFloat()
      Record::class.isSuperclassOf(cls) -> record(cls, value as Map<*, *>)
      cls == List::class || cls == Collection::class || cls == Iterable::class ->
        (value as Iterable<*>).map { fromJs(it, type.arguments[0].type ?: typeOf<Any?>()) }
      cls == Map::class ->
        (value as Map<*, *>).entries.associate { (k, v) -> k.toString() to fromJs(v, type.arguments[1].type ?: typeOf<Any?>()) }
      cls.isInstance(value) -> value
      else -> throw ClassCastException("${value.javaClass.name} is not $type")
    }
  }

  private fun record(cls: KClass<*>, map: Map<*, *>): Any {
    val record = cls.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    for (property in cls.memberProperties) {
      val field = property.javaField ?: continue
      val key = field.getAnnotation(Field::class.java)?.key?.ifEmpty { field.name } ?: continue
      // A key JavaScript did not send keeps the property's default.
      if (!map.containsKey(key)) continue
      field.isAccessible = true
      field.set(record, fromJs(map[key], property.returnType))
    }
    return record
  }

  /** A result or event body as JavaScript sees it. */
  fun toJs(value: Any?): Any? = when (value) {
    null, Unit -> null
    is String, is Boolean -> value
    is Number -> value.toDouble()
    is Enum<*> -> value.name
    is Record -> value.javaClass.declaredFields.filter { it.isAnnotationPresent(Field::class.java) }.associate { field ->
      field.isAccessible = true
      field.getAnnotation(Field::class.java).key.ifEmpty { field.name } to toJs(field.get(value))
    }
    is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to toJs(v) }
    is Iterable<*> -> value.map { toJs(it) }
    is Array<*> -> value.map { toJs(it) }
    else -> value
  }
}
