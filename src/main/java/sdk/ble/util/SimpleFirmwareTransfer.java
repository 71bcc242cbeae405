/*
 * Pushes a firmware file to a BLE device and follows the device's replies until the upgrade result
 * is known. startFirmwareTransfer checks the file, resets the shared counters under lock, stores a
 * file checksum as transferUid and sends the push request. Device replies enter onBleResponse,
 * which routes them by a 16-bit command word: 0x32 to handleUpgradeResult, 0x34 (a byte-range
 * request) to handleTransferRequest, which starts a worker thread that streams the range, and 0x33
 * to handleTransferComplete. The flags finishAcked and awaitingUpgradeResult decide whether a 0x32
 * reply is the first accept/reject or the final verdict; notifyReconnectResult sets the second
 * flag. Progress, speed and errors are posted to the callback through the main-thread handler.
 */
package sdk.ble.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.albeto.sdk.internalimpl.DeviceUpgradeFailTask;
import com.albeto.sdk.internalimpl.SpeedProgressTask;
import com.albeto.sdk.internalimpl.UpgradeTimeoutTask;
import com.albeto.sdk.internalimpl.UserInterruptTask;
import com.albeto.sdk.internalimpl.UpgradeSuccessTask;
import com.albeto.sdk.proto.AppFotaPackFinishRsp;
import com.albeto.sdk.proto.AppFotaPackRsp;
import com.albeto.sdk.proto.AppFotaPushRsp;
import com.albeto.sdk.proto.BluetoothLeOperation;
import com.albeto.sdk.proto.ByteUtils;
import com.albeto.sdk.proto.Callbacks;
import com.albeto.sdk.proto.FileCrcUtil;
import com.albeto.sdk.proto.AppFotaPushReq;
import com.albeto.sdk.proto.ProtocolConstants;
import com.albeto.sdk.proto.AppFotaPackFinishReq;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import sdk.util.Logger;

/**
 * 简化的固件传输器
 * 专注于APP向Device传输固件文件
 */
public class SimpleFirmwareTransfer {

    private static final String TAG = "SimpleFirmwareTransfer";

    // Dependencies
    public final BluetoothLeOperation bluetoothOperation;
    /**
     * Every otaCallback call and every delayed task is posted through this main-looper handler, so
     * listeners run on the UI thread whether the event came from a BLE callback or from the worker
     * thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Transfer state management
    public final AtomicBoolean transferring = new AtomicBoolean(false);
    /**
     * Set by interruptTransfer and cleared at each start; the worker loop reads it before every
     * packet.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public final AtomicInteger sendCounter = new AtomicInteger(0);

    // Transfer configuration
    public String filePath;
    /**
     * Taken from the file length under lock at start; it caps each requested range and is the
     * divisor for percent progress.
     */
    public long fileSize;
    /**
     * Written by the worker under lock after each acknowledged write; handleTransferRequest
     * compares it with fileSize to detect a finished transfer.
     */
    public long bytesSent;
    /**
     * Sent as the uid of the push request and compared with the uid inside 0x33 and 0x34 replies;
     * a reply with a different uid is dropped without an error.
     */
    public int transferUid; // CRC-16 value

    // Callbacks and thread control
    public Callbacks.OtaCallback otaCallback;
    /**
     * Only one sender thread is tracked at a time; it is replaced under lock, and its own finally
     * block clears this field only if the field still points at that thread.
     */
    public Thread transferThread = null;
    /**
     * Guards transferThread, the byte counters and the progress-throttle fields shared by the BLE
     * callback thread and the worker.
     */
    public final Object lock = new Object();

    // Simplified progress reporting
    public int lastProgress = -1;
    /**
     * Throttle state for reportProgress; starting at -1 lets the first numeric value count as a
     * change.
     */
    public long lastProgressTime = 0L;
    
    // 传输速率计算相关
    public long transferStartTime;
    /**
     * Baseline for the worker's speed sample: the current speed is the byte delta since
     * lastSpeedSampleBytes over the time since this value.
     */
    public long lastSpeedSampleTime;
    public long lastSpeedSampleBytes;

    // State flags for final processing
    public boolean finishAcked = false;           // Device confirmed (51)
    /**
     * When both flags are false, a 0x32 reply answers the push request; once either is true, the
     * same command carries the device's final upgrade verdict.
     */
    public boolean awaitingUpgradeResult = false; // Waiting for final push response (50)

    /**
     * The context argument is not used.
     */
    public SimpleFirmwareTransfer(Context context, BluetoothLeOperation bluetoothOperation) {
        // Only the BLE operation is kept; all commands and data writes go through it.
        this.bluetoothOperation = bluetoothOperation;
    }

    /**
     * Handle BLE response routed from upper layer.
     */
    public void handleDeviceNotification(byte[] data) {
        // Uses the same dispatcher that sendStartCommand registers as the notify handler, so
        // upper-layer notifications and direct replies are handled the same way.
        onBleResponse(data);
    }

    /**
     * Reads the status from a 0x32 reply and picks the branch from the two state flags. For
     * example, status 0 right after sendStartCommand means the push was accepted, while status 0
     * after a 0x33 success or a reconnect means the upgrade succeeded.
     */
    public final void handleUpgradeResult(byte[] data) {
        try {
            AppFotaPushRsp rsp = new AppFotaPushRsp(data);
            int status = rsp.getStatus();
            
            if (status == 0) {
                if (!finishAcked && !awaitingUpgradeResult) {
                    // 【阶段2-接受】设备接受固件推送
                    Logger.i(TAG, "【阶段2-接受】设备接受固件推送，开始数据传输");
                    // Both stage-2 progress calls pass through the 200 ms throttle: progress 0 is
                    // dropped if the reply arrives within 200 ms of start, and 1 is dropped if it
                    // follows 0 within 200 ms.
                    reportProgress(0, "开始传输固件数据...");
                    
                    // 【步骤2】进入数据传输阶段
                    // 此时需要等待设备的"数据请求"才真正开始发送文件数据
                    Logger.i(TAG, "【步骤2】开始数据传输阶段，等待设备请求数据包");
                    reportProgress(1, "等待设备请求文件数据...");
                } else {
                    // 【阶段4-成功】设备升级成功
                    Logger.i(TAG, "【阶段4-成功】设备升级成功");
                    Logger.i(TAG, String.format("【阶段4-统计】总大小: %d bytes, 完成时间: %.2f秒",
                        fileSize, (System.currentTimeMillis() - transferStartTime) / 1000.0));
                    // The message starts with UPGRADE_COMPLETE_SUCCESS, so reportProgress forwards
                    // 100 regardless of the throttle; the success task runs 1.5 s later on the
                    // main thread.
                    awaitingUpgradeResult = false;
                    reportProgress(100, "UPGRADE_COMPLETE_SUCCESS");
                    mainHandler.postDelayed(new UpgradeSuccessTask(this), 1500L);
                }
            } else {
                // 【阶段2-拒绝】或【阶段4-失败】
                String statusMsg = statusMessage(status);
                if (!finishAcked && !awaitingUpgradeResult) {
                    // 阶段2拒绝
                    Logger.e(TAG, String.format("【阶段2-拒绝】设备拒绝固件推送: status=%d, 原因: %s", 
                        status, statusMsg));
                    
                    // 特殊处理G101的设备模式错误
                    if (status == 12) { // G101设备准备进入OTA模式
                        // Status 0x0C during stage 2 is not treated as a failure: transferring
                        // stays true and the code waits for further replies.
                        Logger.i(TAG, "【设备模式】G101设备准备进入OTA模式");
                        return; // 不报错，继续等待
                    }
                    
                    // Any other stage-2 rejection ends the attempt, because reportError clears
                    // transferring.
                    reportError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL);
                } else {
                    // 阶段4失败
                    Logger.e(TAG, String.format("【阶段4-失败】设备升级失败: status=%d, 原因: %s", 
                        status, statusMsg));
                    
                    awaitingUpgradeResult = false;
                    // The status code and its text are embedded after the UPGRADE_COMPLETE_FAILED
                    // prefix, which also bypasses the progress throttle; only the integer 100
                    // reaches the callback.
                    reportProgress(100, "UPGRADE_COMPLETE_FAILED:" + status + ":" + statusMsg);
                    // The failure task is posted with a 2 s delay, after the final progress post
                    // has been queued.
                    mainHandler.postDelayed(new DeviceUpgradeFailTask(this), 2000L);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, String.format("【响应异常】处理固件推送响应异常: %s", e.getMessage()), e);
            Logger.e(TAG, String.format("【原始数据】响应数据: %s", bytesPreview(data)));
            // A reply that cannot be parsed is reported the same way as a device rejection.
            reportError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL);
        }
    }
    
    /**
     * Turns a device status byte into English text for logs and failure messages; an unmapped
     * value falls to the default, e.g. 16 gives "Unknown status code: 16 (0x10)".
     */
    public static String statusMessage(int status) {
        switch (status) {
            case 0x00: return "Success";
            case 0x01: return "Upgrade failed";
            case 0x02: return "Version mismatch";
            case 0x03: return "Flash write failed";
            case 0x04: return "File too large";
            case 0x05: return "Too many attempts";
            case 0x06: return "Device is in USB drive mode";
            case 0x07: return "Device is recording";
            case 0x08: return "Not enough space on the device";
            case 0x09: return "Device is busy";
            case 0x0A: return "G101 glasses: upgrade is only allowed while charging";
            case 0x0B: return "G101 glasses: battery level is too low";
            case 0x0C: return "G101 glasses: upgrade request received, switching to OTA_MODE";
            case 0xFF: return "Wrong device mode (recorder is not in recording mode)";
            default:   return String.format("Unknown status code: %d (0x%02X)", status, status);
        }
    }
    
    /**
     * 字节数组预览，便于日志输出
     */
    public static String bytesPreview(byte[] data) {
        // Null and empty input both give "[]", so callers can log a missing payload without a
        // check.
        if (data == null || data.length == 0) {
            return "[]";
        }
        
        StringBuilder result = new StringBuilder("[");
        // Output is capped at 32 bytes; a 40-byte array prints 32 hex pairs followed by " ... (40
        // bytes total)".
        int maxBytes = Math.min(data.length, 32); // 限制显示字节数
        
        for (int i = 0; i < maxBytes; i++) {
            if (i > 0) {
                result.append(" ");
            }
            // Masking with 0xFF keeps negative bytes to two digits, e.g. -1 prints as FF rather
            // than a sign-extended value.
            result.append(String.format("%02X", data[i] & 0xFF));
        }
        
        if (data.length > maxBytes) {
            result.append(" ... (").append(data.length).append(" bytes total)");
        }
        
        result.append("]");
        return result.toString();
    }

    /**
     * 处理设备的数据包请求(52)
     */
    public final void handleTransferRequest(byte[] data) {
        // Handles a 0x34 range request: it checks the uid, limits the end to the file, restarts
        // the worker for that range, and reports waiting if everything has already been sent.
        try {
            // 设备请求传输文件数据
            AppFotaPackRsp rsp = new AppFotaPackRsp(data);
            long uid = rsp.getUid();
            long start = rsp.getStart();
            // An end of zero or less, or an end past fileSize, is replaced by fileSize; with
            // fileSize 1000, a request 800..0 becomes 800..1000.
            long end = rsp.getEnd();
            
            // UID校验
            if (uid != transferUid) {
                Logger.w(TAG, String.format("【UID不匹配】期望: 0x%08X, 收到: 0x%08X", 
                    transferUid, uid));
                // A request for a different transfer is dropped without an error, and the current
                // worker keeps running.
                return;
            }
            
            // 确保结束位置有效
            long actualEnd = (end <= 0 || end > fileSize) ? fileSize : end;
            
            // 发送文件数据包
            startTransferThread(start, actualEnd);
            
            // 更新进度（如果接近完成）
            synchronized (lock) {
                // The worker has only just been started, so this check normally sees bytesSent as
                // earlier ranges left it; it fires when the device asks again after the whole file
                // has already gone out.
                if (bytesSent >= fileSize) {
                    Logger.i(TAG, "【阶段2-完成】数据传输100%，等待设备确认");
                    // TRANSFER_COMPLETE_WAITING is a special message, so it is never throttled.
                    reportProgress(100, "TRANSFER_COMPLETE_WAITING");
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, String.format("【步骤2异常】处理52请求异常: %s", e.getMessage()), e);
            reportError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL);
        }
    }
    
    /**
     * 简化的BLE响应处理
     */
    public final void onBleResponse(byte[] data) {
        try {
            // At least three bytes are needed: one sub-version byte followed by a 16-bit command
            // word.
            if (data.length < 3) {
                Logger.e(TAG, String.format("【BLE响应异常】数据长度不足: %d字节", data.length));
                return;
            }

            // 只处理子版本 0x01
            if (TntBleCommUtils.getInstance().readInt8(data, 0) != 1) {
                return;
            }
            
            int cmdType = TntBleCommUtils.getInstance().readInt16(data, 1);
            
            // 0x33, 0x34 and 0x32 are the only commands handled; any other command word is logged
            // and ignored.
            switch (cmdType) {
                case 0x33: // 51 - 设备确认接收完成
                    Logger.i(TAG, "【BLE响应】收到传输完成确认");
                    handleTransferComplete(data);
                    break;
                case 0x34: // 52 - 设备请求数据包
                    Logger.i(TAG, "【BLE响应】收到数据包请求");
                    handleTransferRequest(data);
                    break;
                case 0x32: // 50 - 固件推送响应或最终结果
                    Logger.i(TAG, "【BLE响应】收到固件推送结果响应");
                    handleUpgradeResult(data);
                    break;
                default:
                    Logger.w(TAG, String.format("【BLE响应】未知命令类型: 0x%04X", cmdType));
            }
        } catch (Exception e) {
            Logger.e(TAG, "【BLE响应异常】处理BLE响应异常: " + e.getMessage(), e);
            // An exception from any handler surfaces as a device upgrade failure and clears
            // transferring.
            reportError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL);
        }
    }
    
    /**
     * 简化的设备重连结果通知
     */
    public void notifyReconnectResult(boolean success) {
        // Called from outside after the device restarts to apply the firmware. On success it waits
        // for the final 0x32 verdict and schedules UpgradeTimeoutTask 30 s later; each successful
        // call schedules its own task.
        if (success) {
            Logger.i(TAG, "【阶段3-重连】设备重连成功，等待升级结果");
            if (!awaitingUpgradeResult) {
                awaitingUpgradeResult = true;
            }
            // WAITING_UPGRADE_RESULT is a special message, so 100 is forwarded even if 100 was the
            // last value reported.
            reportProgress(100, "WAITING_UPGRADE_RESULT");
            mainHandler.postDelayed(new UpgradeTimeoutTask(this), 30000L);
        } else {
            Logger.e(TAG, "【阶段3-失败】设备重连失败");
            awaitingUpgradeResult = false;
            // A failed reconnect ends the flow as a Bluetooth disconnect and clears the flag, so a
            // later 0x32 reply is read as a stage-2 reply again.
            reportError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_BT_DISCONNECT);
        }
    }
    
    /**
     * 用户主动取消传输 - 通知设备已取消
     */
    public void interruptTransfer() {
        // The device is told first with finish status 1, before the local flags change, so the
        // notice goes out while the worker may still be writing.
        Logger.i(TAG, "【用户取消】用户主动取消固件传输");
        
        // 发送固件完成通知，Status=1表示已取消
        sendFotaComplete(transferUid, 1); // 0x01 表示用户取消
        
        // 设置本地状态
        cancelled.set(true);
        // The worker sees cancelled before its next packet; clearing transferring lets a new start
        // proceed.
        transferring.set(false);
        
        synchronized (lock) {
            if (transferThread != null && transferThread.isAlive()) {
                Logger.i(TAG, "【线程管理】中断传输线程: " + transferThread.getName());
                // The interrupt wakes the worker from its 5 ms or 50 ms sleep; the field is nulled
                // here, so the worker's finally block does not touch it.
                transferThread.interrupt();
                transferThread = null;
            }
        }
        
        // 通知用户传输已取消
        if (otaCallback != null) {
            // UserInterruptTask is posted only when a callback is registered; without one, the
            // cancel is only logged and sent to the device.
            mainHandler.post(new UserInterruptTask(this));
        }
    }
    
    /**
     * 检查传输状态
     */
    public boolean isTransferring() {
        return transferring.get();
    }
    
    /**
     * 发送开始升级请求
     */
    public final void sendStartCommand(int type, int crc, String oldVer, String newVer) {
        // transferUid is passed both as the uid and as the crc argument, because
        // startFirmwareTransfer passes the same checksum for both.
        try {
            Logger.i(TAG, "【阶段2-推送】发送固件推送命令");
            AppFotaPushReq req = new AppFotaPushReq(
                transferUid,
                oldVer,
                newVer,
                type,
                fileSize,
                crc
            );
            
            // A nonzero error code from the send result becomes SEND_BLE_COMMAND_FAIL; replies are
            // routed to onBleResponse as the notify handler.
            boolean sent = bluetoothOperation.sendData(new int[]{0x32, 0x34}, req.enPkg(), (response, errorCode) -> {
                if (errorCode != 0) {
                    Logger.e(TAG, "【阶段2-错误】发送固件推送命令失败: " + errorCode);
                    reportError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL);
                }
            }, this::onBleResponse);
            
            // A false return from sendData is reported with the same error code as a failed send
            // result.
            if (!sent) {
                Logger.e(TAG, "【阶段2-错误】发送固件推送命令失败");
                reportError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL);
            }
        } catch (Exception e) {
            Logger.e(TAG, "【阶段2-异常】发送固件推送命令异常: " + e.getMessage());
            reportError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL);
        }
    }

    /**
     * Send firmware transfer completion notification to device
     * @param uid Firmware CRC-16 verification value
     * @param status Transfer status (0x00=success, 0x01=cancelled, others=error)
     */
    public void sendFotaComplete(int uid, int status) {
        // Sends a finish request with the given uid and status. Failures are only logged and never
        // passed to reportError, so transferring and the callback are left alone.
        try {
            Logger.i(TAG, String.format("【发送完成通知】UID: 0x%04X, Status: %d", uid, status));
            if (status == 0x01) {
                Logger.i(TAG, "【用户取消】通知设备用户主动取消了固件升级");
            } else if (status == 0x00) {
                Logger.i(TAG, "【正常完成】通知设备固件传输正常完成");
            } else {
                Logger.w(TAG, String.format("【异常状态】状态码: %d", status));
            }
            AppFotaPackFinishReq finishReq = new AppFotaPackFinishReq(uid, status);
            
            // Passes an empty int array and a null notify handler, so no device reply is routed
            // back through this call.
            boolean sent = bluetoothOperation.sendData(new int[0], finishReq.enPkg(), (response, errorCode) -> {
                if (errorCode != 0) {
                    Logger.e(TAG, String.format("【发送失败】发送完成通知失败: %d", errorCode));
                } else {
                    Logger.i(TAG, "【发送成功】完成通知已发送给设备");
                }
            }, null);
            
            if (!sent) {
                Logger.e(TAG, "【发送错误】发送固件完成通知失败");
            }
        } catch (Exception e) {
            Logger.e(TAG, "【发送异常】发送固件完成通知异常: " + e.getMessage(), e);
        }
    }
    
    /**
     * 开始固件传输
     */
    public void startFirmwareTransfer(String filePath, String oldVersion, String newVersion, 
                                    int deviceType, String serialNumber, Callbacks.OtaCallback callback) {
        // Sets up and starts a transfer: reject if busy, store callback and path, check the file,
        // reset shared state under lock, compute the checksum, set transferring, then send the
        // push request.
        Logger.i(TAG, "【阶段2-传输】开始固件传输: " + new File(filePath).getName());
        Logger.i(TAG, String.format("【阶段2-传输】版本更新: %s -> %s", oldVersion, newVersion));
        
        // The second request gets OTA_PUSH_ERROR_RESTART directly on the caller's thread rather
        // than through reportError, so the running transfer keeps transferring set.
        if (transferring.get()) {
            Logger.w(TAG, "【阶段2-错误】固件传输已在进行中");
            if (callback != null) {
                callback.otaPushError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_RESTART);
            }
            return;
        }
        
        // 初始化传输状态
        this.otaCallback = callback;
        this.filePath = filePath;
        cancelled.set(false);
        sendCounter.set(0);
        
        // 检查文件
        File file = new File(filePath);
        if (!file.exists()) {
            Logger.e(TAG, "【阶段2-错误】固件文件不存在: " + filePath);
            // transferring has not been set yet, so the reportError call here only notifies the
            // callback.
            reportError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_FILE_NOT_EXISTS);
            return;
        }
        
        Logger.i(TAG, String.format("【阶段2-文件】大小: %.2f KB", file.length() / 1024.0));
        
        // 重置传输状态
        synchronized (lock) {
            // 停止之前的传输线程
            if (transferThread != null && transferThread.isAlive()) {
                Logger.w(TAG, "【阶段2-清理】停止之前的传输线程");
                // The previous worker is interrupted but not joined here, and the reference is
                // dropped, so its own cleanup skips the field.
                transferThread.interrupt();
                transferThread = null;
            }
            
            fileSize = file.length();
            bytesSent = 0;
            
            // 初始化速率计算
            transferStartTime = System.currentTimeMillis();
            lastSpeedSampleTime = transferStartTime;
            lastSpeedSampleBytes = 0;
            lastProgress = -1;
            lastProgressTime = transferStartTime;
            // finishAcked is cleared so the first 0x32 reply of this run is read as stage-2
            // acceptance; awaitingUpgradeResult is not touched here.
            finishAcked = false;
        }
        
        Logger.i(TAG, "【阶段2-CRC】开始计算固件CRC-16值");
        long crcStartTime = System.currentTimeMillis();
        // The checksum is computed on the calling thread before transferring is set, so reading a
        // large file delays the push request.
        transferUid = FileCrcUtil.getFileCrc(filePath);
        long crcDuration = System.currentTimeMillis() - crcStartTime;
        Logger.i(TAG, String.format("【阶段2-CRC】CRC-16: 0x%04X, 计算耗时: %d ms", transferUid, crcDuration));
        
        // transferring is set just before the push request, so later errors from the send path
        // clear it again.
        transferring.set(true);
        sendStartCommand(deviceType, transferUid, oldVersion, newVersion);
    }
    
    /**
     * 处理传输完成确认
     */
    public final void handleTransferComplete(byte[] data) {
        // Handles a 0x33 end-of-transfer reply: it skips duplicates, checks the length, command
        // and uid, then records success or reports a failure.
        try {
            Logger.i(TAG, "【步骤3】收到设备传输结束通知 - receive 51");
            Logger.d(TAG, String.format("【数据详情】数据长度: %d bytes, 内容: %s", data.length, bytesPreview(data)));
            
            // 防止重复处理
            if (finishAcked) {
                // After a successful 0x33, later copies are ignored, so they cannot report failure
                // or clear state again.
                Logger.w(TAG, "【重复处理】已经收到过51确认，跳过重复处理");
                return;
            }
            
            // 检查数据长度，避免越界
            if (data.length < 7) {
                Logger.e(TAG, String.format("【数据不足】数据长度不足，期望>=7字节，实际: %d字节", data.length));
                // Replies shorter than 7 bytes are thrown into the catch below and reported as a
                // device upgrade failure.
                throw new Exception("数据长度不足");
            }
            
            int cmdType = TntBleCommUtils.getInstance().readInt16(data, 1);
            Logger.d(TAG, String.format("【命令验证】期望命令类型: %d, 实际命令类型: %d", 0x33, cmdType));
            if (cmdType != 0x33) {
                Logger.e(TAG, String.format("【命令不匹配】期望: %d, 实际: %d", 0x33, cmdType));
                // Also reachable when the method is called directly with another command, not only
                // through onBleResponse.
                throw new Exception("命令类型不匹配");
            }
            
            Logger.d(TAG, "【解析开始】开始解析AppFotaPackFinishRsp");
            AppFotaPackFinishRsp rsp = new AppFotaPackFinishRsp(data);
            Logger.d(TAG, "【解析完成】AppFotaPackFinishRsp解析成功");
            
            long uid = rsp.getUid();
            int status = rsp.getStatus();
            
            Logger.i(TAG, String.format("【设备通知】UID: 0x%08X, Status: %d", uid, status));
            Logger.d(TAG, String.format("【UID对比】期望: 0x%08X, 收到: 0x%08X", transferUid, uid));
            
            // UID校验
            if (uid != transferUid) {
                Logger.w(TAG, String.format("【UID不匹配】期望: 0x%08X, 收到: 0x%08X", transferUid, uid));
                // A completion for another uid is ignored, and the transfer state stays unchanged.
                return;
            }
            
            // 根据status判断成功失败
            if (status == 0x00) {
                // 【步骤3-成功】设备确认传输成功
                finishAcked = true;
                // Once finishAcked is set, the next 0x32 reply is read as the final upgrade
                // verdict; clearing transferring allows a new start.
                transferring.set(false);
                Logger.i(TAG, "【步骤3完成】设备确认传输成功！设备将重启开始升级");
                reportProgress(100, "UPGRADE_COMPLETE_SUCCESS");
            } else {
                // 【步骤3-失败】设备报告传输失败
                Logger.e(TAG, String.format("【步骤3失败】设备报告传输失败: status=%d", status));
                Logger.e(TAG, String.format("【错误详情】%s", statusMessage(status)));
                // A nonzero status leaves finishAcked false, so a duplicate 0x33 would be
                // processed again.
                reportError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL);
            }
            
        } catch (Exception e) {
            Logger.e(TAG, String.format("【步骤3异常】处理设备传输结束通知异常: %s", e.getMessage()), e);
            Logger.e(TAG, String.format("【异常堆栈】%s", Log.getStackTraceString(e)));
            Logger.e(TAG, String.format("【原始数据】响应数据: %s", bytesPreview(data)));
            reportError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL);
        }
    }
    
    /**
     * 简化的进度上报 - 完全异步化
     */
    public final void reportProgress(int progress, String message) {
        // Decides under lock whether to report, then posts the callback outside the lock, so the
        // worker never waits on the UI thread.
        long now = System.currentTimeMillis();
        String currentThread = Thread.currentThread().getName();
        
        // 异步发送到主线程，不阻塞传输线程
        boolean shouldReport;
        synchronized (lock) {
            // 特殊状态消息标志
            boolean isSpecialMessage = message != null && (
                message.equals("DEVICE_RESTARTING") || 
                message.equals("TRANSFER_COMPLETE_WAITING") || 
                message.equals("WAITING_UPGRADE_RESULT") || 
                message.equals("RECONNECTING_DEVICE")
            );
            
            // 检查是否需要重连的状态消息
            boolean isReconnectMessage = message != null && message.startsWith("REQUEST_RECONNECT");
            
            // 检查是否是升级完成的消息
            boolean isUpgradeComplete = message != null && (
                message.startsWith("UPGRADE_COMPLETE_SUCCESS") || 
                message.startsWith("UPGRADE_COMPLETE_FAILED")
            );
            
            // 进度过滤逻辑
            boolean shouldReportProgress = isSpecialMessage || 
                                         (progress != lastProgress && (now - lastProgressTime) >= 200);
            
            // Special messages update the throttle, while reconnect and completion messages are
            // forwarded without it. For example, with lastProgress 41 at t=1000, a call with 42 at
            // t=1150 is dropped and not recorded; at t=1250 it is sent and lastProgress becomes
            // 42.
            shouldReport = shouldReportProgress || isReconnectMessage || isUpgradeComplete;
            
            if (shouldReportProgress) {
                if (isSpecialMessage) {
                    Logger.i(TAG, String.format("【状态更新】%s", message));
                } else if (progress % 20 == 0 || progress == 100) {
                    Logger.i(TAG, String.format("【传输进度】%d%%", progress));
                }
                lastProgress = progress;
                lastProgressTime = now;
            }
        }
        
        if (shouldReport && otaCallback != null) {
            // 使用主线程异步回调
            mainHandler.post(() -> {
                // Only the integer reaches the callback; the message text is used only in the
                // filtering and logging above.
                otaCallback.otaPushProgress(progress);
            });
        }
    }
    
    /**
     * 简化的错误上报
     */
    public final void reportError(ProtocolConstants.OtaPushError error) {
        Logger.e(TAG, "【传输错误】" + error);
        // Clears transferring but neither sets cancelled nor interrupts the worker; a running
        // sender keeps going until its own stop conditions.
        transferring.set(false);
        
        if (otaCallback != null) {
            mainHandler.post(() -> {
                otaCallback.otaPushError(error);
            });
        }
    }
    
    /**
     * 简化的完成上报
     */
    public final void reportFinish() {
        Logger.i(TAG, "【传输完成】固件传输流程结束");
        // Ends the flow the same way as reportError, but through otaPushFinish.
        transferring.set(false);
        
        if (otaCallback != null) {
            mainHandler.post(() -> {
                otaCallback.otaPushFinish();
            });
        }
    }
    
    /**
     * 启动传输线程，发送指定范围的文件数据
     */
    public final void startTransferThread(long start, long end) {
        // Replaces any running sender under lock: it interrupts the old thread and joins it for up
        // to 1 s, then starts a new thread for start..end.
        synchronized (lock) {
            // 如果已有线程在运行，先停止它
            if (transferThread != null && transferThread.isAlive()) {
                Logger.w(TAG, "【线程管理】停止之前的传输线程: " + transferThread.getName());
                transferThread.interrupt();
                try {
                    // 等待线程结束，最多等待1秒
                    transferThread.join(1000L);
                } catch (InterruptedException e) {
                    Logger.w(TAG, "【线程管理】等待线程结束被中断");
                }
            }
            
            transferThread = new Thread(() -> {
                String threadName = Thread.currentThread().getName();
                Logger.i(TAG, String.format("【线程管理】启动传输线程: %s, 范围: %d-%d", 
                    threadName, start, end));
                
                try {
                    // The file is reopened for each range, so a new range does not depend on the
                    // position of an earlier sender.
                    RandomAccessFile fileWrapper = new RandomAccessFile(filePath, "r");
                    // 跳转到开始位置
                    if (start != 0) {
                        fileWrapper.seek(start);
                    }

                    // 每包最多80字节数据
                    byte[] buffer = new byte[80];
                    int dataSize = 0;
                    long offset = start;
                    // iconfig only counts loop passes for the 5 s status log.
                    int iconfig = 0;
                    
                    // 简化调试日志
                    long lastDebugLogTime = System.currentTimeMillis();

                    Logger.i(TAG, String.format("【开始传输】起始位置: %d, 结束位置: %d, 文件大小: %d", 
                        start, end, fileSize));

                    // The loop also stops at the range end, on a read of zero or fewer bytes, at
                    // end of file, or when interrupted during the pacing sleep.
                    while (offset < fileSize && !cancelled.get()) {
                        iconfig++;
                        
                        // 检查是否需要记录调试日志
                        long currentTimeMillis = System.currentTimeMillis();
                        if (currentTimeMillis - lastDebugLogTime >= 5000) { // 每5秒记录一次
                            Logger.i(TAG, String.format("【传输状态】已发送 %d 个数据包, 位置: %d/%d (%.1f%%)", 
                                iconfig, offset, fileSize, (double)offset * 100.0 / fileSize));
                            lastDebugLogTime = currentTimeMillis;
                        }

                        // 检查是否到达请求范围的结束边界
                        if (end > 0 && offset >= end) {
                            // The range end is exclusive: a request 0..160 sends two 80-byte
                            // packets at offsets 0 and 80.
                            Logger.d(TAG, String.format("【传输边界】[%s] 到达请求边界: %d/%d", 
                                threadName, offset, end));
                            break;
                        }

                        // 计算本次读取大小：不超过80字节，不超过请求范围，不超过文件剩余部分
                        int availableBytes = (end > 0) ? (int) Math.min(80, end - offset) : 80;
                        // The chunk is the smallest of 80, the bytes left in the range and the
                        // bytes left in the file; e.g. end 1000, offset 960 and fileSize 1000 give
                        // 40.
                        int returnSize = (int) Math.min(availableBytes, fileSize - offset);
                        
                        // read may return fewer bytes than asked; dataSize is what gets sent and
                        // added to offset.
                        dataSize = fileWrapper.read(buffer, 0, returnSize);
                        
                        // Packet layout: a 1-byte type 0x03, a 4-byte offset, a 1-byte length and
                        // the data, so at most 86 bytes.
                        if (dataSize > 0) {
                            // 构建数据包：类型+偏移+数据大小+数据区
                            byte[] data = ByteUtils.concatBytes(
                                TntBleCommUtils.getInstance().toBytes1(0x03), // 文件数据类型
                                TntBleCommUtils.getInstance().toBytes4(offset), // 数据偏移
                                TntBleCommUtils.getInstance().toBytes1(dataSize), // 数据大小
                                Arrays.copyOf(buffer, dataSize) // 数据区
                            );

                            // BLE发送：简化重试逻辑
                            boolean sent = false;
                            // A failed write is retried every 50 ms: the sixth failure makes
                            // retryCount 6, which is past 5, so there are six attempts in all.
                            int retryCount = 0;
                            
                            while (!sent) {
                                sent = bluetoothOperation.writeToDevice(data);
                                
                                if (sent) {
                                    Logger.v(TAG, String.format("【BLE成功】数据包发送成功, 位置: %d, 大小: %d", 
                                        offset, dataSize));
                                    break;
                                }
                                
                                // A lost connection ends the worker at once with BT_DISCONNECT
                                // instead of using up the retries.
                                if (!bluetoothOperation.isConnected()) {
                                    Logger.e(TAG, "【BLE错误】BLE连接断开，传输失败");
                                    reportError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_BT_DISCONNECT);
                                    fileWrapper.close();
                                    return;
                                }
                                
                                retryCount++;
                                Logger.w(TAG, String.format("【BLE重试】数据包发送失败，重试第 %d 次, 位置: %d", 
                                    retryCount, offset));
                                
                                if (retryCount > 5) {
                                    Logger.e(TAG, String.format("【BLE错误】发送数据包失败，超过重试次数(%d), 位置: %d", 
                                        retryCount, offset));
                                    reportError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_SEND_BLE_FAIL);
                                    fileWrapper.close();
                                    return;
                                }
                                
                                // 短暂延迟后重试
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException ie) {
                                    // The unsent packet is not counted, and a newer range's
                                    // sender takes over.
                                    Logger.w(TAG, "【BLE中断】传输被中断");
                                    fileWrapper.close();
                                    return;
                                }
                            }
                            
                            // 更新偏移量
                            synchronized (lock) {
                                // offset moves only after a successful write, so a retried packet
                                // is resent at the same offset.
                                offset += dataSize;
                                bytesSent = offset;
                                
                                // 数据包发送统计
                                Logger.v(TAG, String.format("[传输详情][%s] 发送数据包: %d bytes, 位置: %d, 总计: %d/%d bytes", 
                                    threadName, dataSize, offset, bytesSent, fileSize));
                                
                                // Integer percent: 512 bytes of 1000 gives 51. reportProgress
                                // locks the same monitor again, which Java allows for the thread
                                // that already holds it.
                                reportProgress((int) (offset * 100 / fileSize), null);
                                
                                // 检查是否到达文件末尾
                                if (offset >= fileSize) {
                                    // Breaking here skips the speed update and pacing for the last
                                    // packet; no finish request is sent by this thread.
                                    Logger.i(TAG, String.format("【传输完成】[%s] 到达文件末尾，准备发送完成命令", threadName));
                                    break;
                                }
                            }
                            
                            // 更新传输速率（每500ms更新一次）
                            long currentTime = System.currentTimeMillis();
                            // Speed is sampled at most every 500 ms, and these fields are read and
                            // written without the lock.
                            if (currentTime - lastSpeedSampleTime >= 500) {
                                long elapsedSincePrevMs = currentTime - lastSpeedSampleTime;
                                long bytesDelta = offset - lastSpeedSampleBytes;
                                if (elapsedSincePrevMs > 0) {
                                    // For example, 4096 bytes over 500 ms gives (4096/1024)/(0.5)
                                    // = 8 KB/s; the average uses all bytes since
                                    // transferStartTime.
                                    double currentSpeed = (bytesDelta / 1024.0) / (elapsedSincePrevMs / 1000.0); // KB/s
                                    long totalElapsedTimeMs = currentTime - transferStartTime;
                                    double avgSpeed = totalElapsedTimeMs > 0 ? 
                                        (offset / 1024.0) / (totalElapsedTimeMs / 1000.0) : 0.0; // KB/s
                                    
                                    // 通过主线程更新速率
                                    if (otaCallback != null) {
                                        mainHandler.post(new SpeedProgressTask(this, currentSpeed, avgSpeed));
                                    }
                                    
                                    lastSpeedSampleTime = currentTime;
                                    lastSpeedSampleBytes = offset;
                                }
                            }

                            // 数据包之间的延迟（防止过度发送）
                            try {
                                // The 5 ms pause paces the writes; an interrupt here breaks the
                                // loop and falls through to close and record offset, unlike the
                                // retry path, which returns.
                                Thread.sleep(5);
                            } catch (InterruptedException e) {
                                break;
                            }
                        } else {
                            // 读取失败或文件结束
                            break;
                        }
                    }
                    
                    fileWrapper.close();
                    
                    synchronized (lock) {
                        // The final offset is stored even after an early break, so
                        // handleTransferRequest sees how far this range got.
                        bytesSent = offset;
                    }
                    
                } catch (Exception e) {
                    Logger.e(TAG, String.format("【传输异常】[%s] 发送文件数据异常: %s", threadName, e.getMessage()), e);
                    // Any I/O or packet-building failure is reported as a file error and clears
                    // transferring.
                    reportError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_FILE_ERROR);
                } finally {
                    // 清理线程引用
                    synchronized (lock) {
                        // The identity check keeps an older thread that finishes late from
                        // clearing the reference to the newer sender.
                        if (transferThread == Thread.currentThread()) {
                            Logger.i(TAG, String.format("【线程管理】清理传输线程: %s", threadName));
                            transferThread = null;
                        }
                    }
                }
            }, "FirmwareTransfer-" + System.currentTimeMillis());
            
            // The thread starts while this method still holds the lock, so its first locked step
            // waits until the method returns.
            transferThread.start();
            Logger.i(TAG, "【线程管理】传输线程已启动: " + transferThread.getName());
        }
    }
}
