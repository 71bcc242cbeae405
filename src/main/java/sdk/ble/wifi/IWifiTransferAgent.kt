package sdk.ble.wifi

/**
 * WiFi传输Agent接口
 * 
 * 负责WiFi传输的完整流程：连接、握手、文件列表、文件传输、断开等
 */
interface IWifiTransferAgent {
    
    /**
     * WiFi连接状态枚举
     */
    enum class WifiConnectionState {
        /**
         * Entries follow the flow from first connection to ready, with the two end states last.
         * Reordering them changes their ordinal values.
         */
        NONE,               // 初始状态
        CONNECTING,         // 连接中
        CONNECTED,          // 已连接WiFi热点
        HANDSHAKING,        // 握手中
        /**
         * Only this state means file transfer can begin; CONNECTED is the state reached before the
         * handshake.
         */
        READY,              // 就绪状态（可开始文件传输）
        DISCONNECTED,       // 已断开
        /**
         * Kept apart from DISCONNECTED so that a failure can be told from an ordinary disconnect.
         */
        ERROR              // 错误状态
    }
    
    /**
     * WiFi文件传输回调接口
     */
    interface WifiTransferCallback {
        /**
         * 连接状态变化回调
         * @param state 新的连接状态
         */
        fun onConnectionStateChanged(state: WifiConnectionState)
        
        /**
         * 握手完成回调
         * @param sessionId 会话ID
         */
        fun onHandshakeCompleted(sessionId: String)
        
        /**
         * 文件列表接收回调
         * @param files 文件列表
         */
        fun onFileListReceived(files: List<WifiFileInfo>)
        
        /**
         * 传输进度回调
         * @param sessionId 会话ID
         * @param progress 进度
         * @param speed 传输速度
         */
        fun onTransferProgress(sessionId: Long, progress: Int, speed: Double)
        
        /**
         * 文件传输完成回调
         * @param sessionId 会话ID
         * @param filePath 文件路径
         */
        fun onFileTransferCompleted(sessionId: Long, filePath: String)
        
        /**
         * 文件删除完成回调
         * @param success 是否成功
         * @param deletedCount 删除文件数量
         * @param error 错误信息
         */
        fun onFileDeleteCompleted(success: Boolean, deletedCount: Int, error: String)
        
        /**
         * 设备电量更新回调
         * @param level 电量
         * @param isCharging 是否在充电
         */
        fun onDeviceBatteryUpdate(level: Int, isCharging: Boolean)
        
        /**
         * 传输停止回调
         */
        fun onWifiTransferStopped()
        
        /**
         * 批量下载开始回调
         * @param totalFiles 总文件数量
         */
        fun onBatchDownloadStarted(totalFiles: Int)
        
        /**
         * 批量下载进度回调
         * @param currentIndex 当前文件序号（从1开始）
         * @param totalFiles 总文件数量
         * @param currentFileName 当前下载的文件名
         */
        fun onBatchDownloadProgress(currentIndex: Int, totalFiles: Int, currentFileName: String)
        
        /**
         * 批量下载完成回调
         * @param successCount 成功下载数量
         * @param failedCount 失败下载数量
         * @param results 详细结果列表
         */
        fun onBatchDownloadCompleted(successCount: Int, failedCount: Int, results: List<BatchDownloadResult>)
        
        /**
         * 错误回调
         * @param code 错误码
         * @param message 错误信息
         */
        fun onError(code: Int, message: String)
    }
    
    /**
     * WiFi文件信息类
     */
    data class WifiFileInfo(
        val sessionId: Long,
        val fileName: String,
        val fileSize: Long,
        val duration: Long = 0,         // 文件时长
        val timestamp: Long = 0,        // 文件创建时间戳
        val scene: Int = 1              // 录音场景
    )
    
    /**
     * 批量下载结果数据类
     */
    data class BatchDownloadResult(
        val fileInfo: WifiFileInfo,
        val filePath: String?,
        val success: Boolean,
        val error: String? = null
    )
    
    /**
     * 启动WiFi传输流程
     * @param sn 设备序列号
     * @param callback 传输回调
     * @return true 如果启动成功
     */
    fun startWifiTransfer(sn: String, callback: WifiTransferCallback): Boolean
    
    /**
     * 获取文件列表
     * @return true 如果请求发送成功
     */
    fun getFileList(): Boolean
    
    /**
     * 下载指定文件
     * @param sessionId 会话ID
     * @param customFileName 自定义文件名
     * @return true 如果请求发送成功
     */
    fun downloadFile(sessionId: Long, customFileName: String? = null): Boolean
    
    /**
     * 批量下载所有文件
     * @return true 如果批量下载开始成功
     */
    fun downloadAllFiles(): Boolean
    
    /**
     * 删除文件
     * @param sessionIds 要删除的文件ID列表
     * @return true 如果请求发送成功
     */
    fun deleteFiles(sessionIds: List<Long>): Boolean
    
    /**
     * 停止WiFi传输
     * @return true 如果停止成功
     */
    fun stopWifiTransfer(): Boolean
    
    /**
     * 获取当前连接状态
     * @return 连接状态
     */
    fun getConnectionState(): WifiConnectionState
    
    /**
     * 是否正在传输
     * @return true 如果正在传输
     */
    fun isTransferActive(): Boolean
    
    /**
     * 检查WiFi传输的前置条件
     * @return true 如果所有前置条件都满足，false 如果任何条件不满足
     */
    fun checkPrerequisites(): Boolean
}
