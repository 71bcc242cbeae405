/*
 * Returns the reflected KType of InitOptions when invoked as a function.
 */
package expo.modules.plaudsdk

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object InitOptionsTypeProvider : () -> KType {

  override fun invoke(): KType {
    return typeOf<InitOptions>()
  }

}
