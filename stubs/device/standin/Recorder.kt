// Stand-in, not the product: a BLE voice recorder played through Robolectric's Bluetooth shadows.
// It advertises as the recorder does (manufacturer data with its project, firmware version and
// serial number) to every scan the app has running.
package standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf

class Recorder(
    /** 16 ASCII characters; the first three name the model (881, 882). */
    val serialNumber: String,
    val address: String = "C0:FF:EE:00:00:01",
    /** Firmware version, a 24-bit number. */
    var version: Int = 0x010203,
    private val manufacturerId: Int = 0x0A1B,
) {
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    val device = adapter.getRemoteDevice(address)

    /** Advertising manufacturer data: [2][project u16][4]['V'][version u24][16][serial number][1][bind flag]. */
    private fun manufacturerData(): ByteArray {
        val sn = serialNumber.toByteArray(Charsets.US_ASCII)
        val project = serialNumber.take(3).toInt()
        return byteArrayOf(2, project.toByte(), (project shr 8).toByte(), 4, 'V'.code.toByte(),
            version.toByte(), (version shr 8).toByte(), (version shr 16).toByte(), sn.size.toByte()) + sn + byteArrayOf(1, 0)
    }

    /** Sends one advertisement to each scan in progress; false when nothing is scanning. */
    fun advertise(): Boolean {
        val data = manufacturerData()
        val name = "Recorder".toByteArray()
        val record = byteArrayOf(2, 0x01, 0x06, (name.size + 1).toByte(), 0x09) + name +
            byteArrayOf((data.size + 3).toByte(), 0xFF.toByte(), manufacturerId.toByte(), (manufacturerId shr 8).toByte()) + data
        val result = ScanResult(device, ScanRecord.parseFromBytes(record), -48, SystemClock.elapsedRealtimeNanos())
        val scans = shadowOf(adapter.bluetoothLeScanner).activeScans
        scans.forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        return scans.isNotEmpty()
    }
}
