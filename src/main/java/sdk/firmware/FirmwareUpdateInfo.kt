/*
 * Builds OTA update info from the server's version response and the device's current version,
 * flagging an update whenever the version codes differ.
 */
package sdk.firmware

import sdk.network.model.DeviceVersionResponse

/**
 * OTA升级信息
 */
data class FirmwareUpdateInfo(
    val versionResponse: DeviceVersionResponse,
    val currentVersion: String,
    val hasUpdate: Boolean,
    val isForceUpdate: Boolean
) {
    companion object {
        /**
         * 从API返回计算升级信息
         */
        fun from(
            versionResponse: DeviceVersionResponse,
            currentVersion: String
        ): FirmwareUpdateInfo {
            // This is inequality, not ordering. "V1.2" vs "v1.2" means no update, but an older
            // server version also counts as an update.
            val hasUpdate = !versionResponse.versionCode.equals(currentVersion, ignoreCase = true)
            return FirmwareUpdateInfo(
                versionResponse = versionResponse,
                currentVersion = currentVersion,
                hasUpdate = hasUpdate,
                isForceUpdate = versionResponse.isForce
            )
        }
    }
}
