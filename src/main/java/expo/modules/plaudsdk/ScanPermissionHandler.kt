/*
 * Decides what a scan permission result does. Denial rejects. If Bluetooth is off, it clears the
 * scanning flag, emits scanTimeout and resolves. Otherwise it posts a StartScanTask to
 * module.main, and that task resolves the promise later.
 */
package expo.modules.plaudsdk

import androidx.core.os.bundleOf
import expo.modules.kotlin.Promise

class ScanPermissionHandler(
  private val promise: Promise,
  private val module: AlbetoSdkModule
) : (Boolean) -> Unit {

  override fun invoke(granted: Boolean) {
    if (!granted) {
      promise.reject(AlbetoSdkException("Bluetooth permissions were denied — scanning is not possible", "ERR_ALBETO_PERMISSIONS"))
    } else if (!module.isBluetoothOn()) {
      module.isScanning = false
      module.emit("scanTimeout", bundleOf("reason" to "bluetoothNotPoweredOn"))
      promise.resolve(null)
    } else {
      module.main.post(StartScanTask(module, promise))
    }
  }

}
