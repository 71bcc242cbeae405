/*
 * Returns the reflected KType of ExportOptions when invoked as a function.
 */
package expo.modules.plaudsdk

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ExportOptionsTypeProvider : () -> KType {

  override fun invoke(): KType {
    return typeOf<ExportOptions>()
  }

}
