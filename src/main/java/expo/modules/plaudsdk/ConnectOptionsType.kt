/*
 * Supplies the reflected type of ConnectOptions through a no-argument function.
 */
package expo.modules.plaudsdk

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ConnectOptionsType : () -> KType {
  override fun invoke(): KType {
    return typeOf<ConnectOptions>()
  }
}
