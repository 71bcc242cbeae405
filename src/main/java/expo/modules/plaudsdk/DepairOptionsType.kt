/*
 * Supplies the nullable reflected type of DepairOptions through a function.
 */
package expo.modules.plaudsdk

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object DepairOptionsType : () -> KType {
  override fun invoke(): KType {
    return typeOf<DepairOptions?>()
  }
}
