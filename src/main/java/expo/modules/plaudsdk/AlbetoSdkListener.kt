/*
 * Receives callbacks from the device SDK agent, turns each into a Bundle and emits it as a named
 * event through the module. Scan results are also cached in the module's scannedDevices map, keyed
 * by MAC address. Connection-state and depair callbacks clear module.connectedDevice. File-list
 * handling reads that same device for serial number, channel count and audio format, so it depends
 * on which device is current when the list arrives. Record stop and pause build their payloads
 * with the module's shared recordStopBundle.
 */
package expo.modules.plaudsdk

import android.os.Bundle
import com.torsatec.penblesdk.entity.BleDevice
import com.torsatec.penblesdk.entity.BleFile
import sdk.AlbetoDeviceAgentListener

internal class AlbetoSdkListener(private val module: AlbetoSdkModule) : AlbetoDeviceAgentListener {

  override fun bleScanResult(bleDevices: List<BleDevice>) {
    // Holds the map's own lock while writing, so any other code synchronizing on it sees whole
    // batches. A repeat MAC address replaces the earlier entry.
    synchronized(module.scannedDevices) {
      for (device in bleDevices) {
        module.scannedDevices[device.macAddress] = device
      }
    }
    val devices = bleDevices.map { device ->
      Bundle().apply {
        // A null name or serial number is sent as an empty string, so the event always carries a
        // string.
        putString("name", device.name ?: "")
        putString("uuid", device.macAddress)
        putString("serialNumber", device.serialNumber ?: "")
        putInt("rssi", device.rssi)
        // Wi-Fi support is always reported as false, whatever the device is.
        putBoolean("supportWiFi", false)
      }
    }
    module.emit("scanResult", Bundle().apply {
      putParcelableArrayList("devices", ArrayList(devices))
    })
  }

  override fun bleScanOverTime() {
    module.isScanning = false
    module.emit("scanTimeout", Bundle())
  }

  override fun bleConnectState(state: Int) {
    // Only states 2, -1 and -2 count as failures. Another non-1 state such as 0 reports
    // connected=false and failed=false.
    val failed = state == 2 || state == -1 || state == -2
    // Any state other than 1 drops the current device. File lists that arrive afterwards then use
    // an empty serial number and the default channel and format values.
    if (state != 1) {
      module.connectedDevice = null
    }
    module.emit("connectState", Bundle().apply {
      putBoolean("connected", state == 1)
      putBoolean("failed", failed)
      putInt("state", state)
    })
  }

  override fun bleBind(sn: String?, status: Int, protVersion: Int, timezone: Int) {
    module.emit("bind", Bundle().apply {
      putString("sn", sn)
      putInt("status", status)
      putInt("protVersion", protVersion)
    })
  }

  override fun blePenState(state: Int, privacy: Int, keyState: Int, uDisk: Int) {
    module.emit("penState", Bundle().apply {
      putInt("state", state)
      putInt("privacy", privacy)
      putInt("keyState", keyState)
      putInt("uDisk", uDisk)
    })
  }

  override fun bleDepair(status: Int) {
    module.connectedDevice = null
    module.emit("depair", Bundle().apply {
      putInt("status", status)
    })
  }

  override fun bleRecordStart(sessionId: Long, start: Long, status: Int, scene: Int, startTime: Long, reason: Int) {
    module.emit("recordStart", Bundle().apply {
      putLong("sessionId", sessionId)
      putLong("start", start)
      putInt("status", status)
      putInt("scene", scene)
      putLong("startTime", startTime)
      putInt("reason", reason)
    })
  }

  override fun bleRecordStop(sessionId: Long, reason: Int, fileExist: Boolean, fileSize: Long) {
    module.emit("recordStop", module.recordStopBundle(sessionId, reason, fileExist, fileSize))
  }

  override fun bleRecordPause(sessionId: Long, reason: Int, fileExist: Boolean, fileSize: Long) {
    module.emit("recordPause", module.recordStopBundle(sessionId, reason, fileExist, fileSize))
  }

  override fun bleRecordResume(sessionId: Long, start: Long, status: Int, scene: Int, startTime: Long) {
    module.emit("recordResume", Bundle().apply {
      putLong("sessionId", sessionId)
      putLong("start", start)
      putInt("status", status)
      putInt("scene", scene)
      putLong("startTime", startTime)
    })
  }

  override fun bleDeleteFile(sessionId: Long, status: Int) {
    module.emit("deleteFile", Bundle().apply {
      putLong("sessionId", sessionId)
      putInt("status", status)
    })
  }

  override fun blePowerChange(power: Int, oldPower: Int) {
    // Uses the same event name as bleChargingState but without the charging key, so consumers must
    // allow for that key being absent.
    module.emit("battery", Bundle().apply {
      putInt("level", power)
    })
  }

  override fun bleChargingState(isCharging: Boolean, level: Int) {
    module.emit("battery", Bundle().apply {
      putInt("level", level)
      putBoolean("charging", isCharging)
    })
  }

  override fun bleStorage(total: Long, free: Long, duration: Long) {
    module.emit("storage", Bundle().apply {
      putLong("total", total)
      putLong("free", free)
    })
  }

  override fun bleFileList(bleFiles: List<BleFile>) {
    val device = module.connectedDevice
    val sn = device?.serialNumber ?: ""
    // The channel count falls back to 1 when no device is set or it reports zero or less. For
    // example, audioChannel 0 becomes 1, so every file gets at least one channel.
    val channels = device?.audioChannel?.takeIf { it > 0 } ?: 1
    val isOgg = device?.isOggAudio ?: false
    val files = bleFiles.map { file ->
      Bundle().apply {
        putString("sn", sn)
        putLong("sessionId", file.sessionId)
        putLong("size", file.fileSize.toLong())
        putInt("scenes", file.scene)
        putInt("channels", channels)
        putBoolean("isOgg", isOgg)
        putBoolean("isMusic", file.isMusic)
        // The duration is derived by the module from the byte size and channel count rather than
        // reported by the device.
        putLong("duration", module.durationSeconds(file.fileSize.toLong(), channels))
      }
    }
    module.emit("fileList", Bundle().apply {
      putParcelableArrayList("files", ArrayList(files))
    })
  }

}
