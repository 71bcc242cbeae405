/*
 * Supplies the reflected type of DeleteOptions through a no-argument function.
 */
package expo.modules.plaudsdk

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object DeleteOptionsType : () -> KType {
  override fun invoke(): KType {
    return typeOf<DeleteOptions>()
  }
}
