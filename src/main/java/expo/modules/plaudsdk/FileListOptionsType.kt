/*
 * Supplies the nullable reflected type of FileListOptions through a function.
 */
package expo.modules.plaudsdk

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object FileListOptionsType : () -> KType {
  override fun invoke(): KType {
    return typeOf<FileListOptions?>()
  }
}
