// Stand-in for Expo's module runtime: see expo/modules/kotlin/Promise.kt.
package expo.modules.kotlin.records

/**
 * A class whose @Field properties are filled from a JavaScript object.
 */
interface Record

/**
 * A property filled from the JavaScript object's key of the same name, or key when given.
 */
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field(val key: String = "")
