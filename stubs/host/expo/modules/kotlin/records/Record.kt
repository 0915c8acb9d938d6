// Stand-in for Expo's records (expo-modules-core): a Record is filled from a JavaScript object,
// one @Field property per key (the key defaults to the property name). The host does the filling
// (expo.modules.kotlin.JSValues).
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field(val key: String = "")
