package sdk.firmware

/**
 * 固件传输阶段枚举
 */
enum class FirmwareTransferPhase {
    /**
     * Declaration order matters wherever ordinal or compareTo is used.
     */
    TRANSFERRING,           // 正在传输
    TRANSFER_COMPLETE_WAITING,  // 传输完成,等待结果
    DEVICE_RESTARTING,      // 设备重启中
    UPGRADE_COMPLETE,       // 升级完成
    TRANSFER_FAILED,        // 传输失败
    UPGRADE_FAILED          // 升级失败
}
