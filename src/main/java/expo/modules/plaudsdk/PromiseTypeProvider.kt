/*
 * Gives the module's functions that take no options the Promise type they are registered with.
 */
package expo.modules.plaudsdk

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns the KType of Promise; stateless, so one instance serves everyone.
 */
object PromiseTypeProvider : () -> KType {

  override fun invoke(): KType {
    return typeOf<Promise>()
  }

}
