package sdk.firmware

/**
 * 固件更新回调接口
 */
interface FirmwareUpdateCallback {
    /**
     * 检查固件更新结果
     */
    fun onUpdateCheckResult(result: Result<FirmwareUpdateInfo>)

    /**
     * 下载进度回调
     */
    fun onDownloadProgress(progress: UpdateProgress)

    /**
     * 下载完成回调
     */
    fun onDownloadComplete(result: FirmwareDownloadResult)

    /**
     * 安装进度回调
     */
    fun onInstallProgress(progress: UpdateProgress)

    /**
     * 安装完成回调
     */
    fun onInstallComplete(result: FirmwareInstallResult)
}
