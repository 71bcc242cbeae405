/*
 * Permission callback that resolves with the granted flag and never rejects, even on denial.
 */
package expo.modules.plaudsdk

import androidx.core.os.bundleOf
import expo.modules.kotlin.Promise

class PermissionGrantedHandler(
  private val promise: Promise
) : (Boolean) -> Unit {

  override fun invoke(granted: Boolean) {
    promise.resolve(bundleOf("granted" to granted))
  }

}
