/*
 * Pushes an OTA update file to the current device over BLE, and separately sends byte ranges of
 * the same file over a WiFi socket at a fixed rate. startOtaPushFull opens the file and sends a
 * start request whose single listener handles start (50), finish (51) and data-request (52)
 * responses. A data request launches PushLoopTask on a one-thread executor, which reads chunks,
 * XOR-checksums them and sends them until the last chunk hands off to sendFinish. The open file,
 * the executors and the running, userInterrupted and pending-ack fields are shared by the caller,
 * the BLE callbacks and the worker threads of the one singleton. Failures go through
 * abortWithError, which closes the file, stops the loop, drops listeners and reports to the OTA
 * callback.
 */
package com.albeto.sdk.proto;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * All pushes share one instance and therefore one set of fields. A new BLE push is refused while
 * the previous one is still marked running.
 */
public class OtaPushHelper {

    /**
     * volatile, so the double-checked lazy initialisation in getInstance never hands out a partly
     * built object.
     */
    private static volatile OtaPushHelper instance;
    public static OtaPushHelper getInstance() {
        if (instance == null) {
            synchronized (OtaPushHelper.class) {
                if (instance == null) {
                    instance = new OtaPushHelper();
                }
            }
        }
        return instance;
    }

    private final String logTag = OtaPushHelper.class.getSimpleName();

    /**
     * Runs PushLoopTask for the BLE push. When it is null or shut down, the type-52 handler treats
     * the loop as not running and starts a new one.
     */
    private ExecutorService executor;
    private WifiSocketOperation wifiSender;
    /**
     * A separate one-thread executor for WiFi ranges. It is kept between startWifiOtaPush calls
     * and shut down only by cancel.
     */
    private ExecutorService wifiExecutor;
    private String filePath;
    private long otaUid;
    /**
     * The file handle shared by the BLE loop and the WiFi sender. null means no file is open; each
     * teardown path closes it and sets it to null.
     */
    private RandomAccessFile otaFile;
    /**
     * Set by startOtaPushFull and cleared when the push ends or aborts. prepareFile opens a file
     * without setting it.
     */
    private boolean running = false;

    public boolean isRunning() {
        return running;
    }

    /**
     * Casts the long size to int, so a size above Integer.MAX_VALUE would wrap.
     */
    public int getFileSizeInt() {
        return (int) fileSize;
    }

    /**
     * otaUid holds the file CRC computed by FileCrcUtil, and the same value is matched against
     * device responses.
     */
    public int getOtaUidInt() {
        return (int) otaUid;
    }

    // 用户是否中断
    private boolean userInterrupted = false;

    /**
     * The BLE loop checks userInterrupted on every iteration, so it stops after its current chunk.
     * executor.shutdown does not interrupt a task that is already running.
     */
    public void cancel() {
        userInterrupted = true;
        // 立即中断executor和BLE回调
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        // The finish command and the error report are only sent while a push is still marked
        // running, whether the data loop had started or not.
        if (running && !aborted) {
            // Because userInterrupted was set above, sendFinishForMode sends status 1 for a normal
            // push or 2 for a silent one.
            sendFinishForMode();
            abortWithError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_USER_INTERRUPT);
        }
        // abortWithError already clears running on the path above. This line covers a push that
        // was not marked running.
        running = false;
        if (otaFile != null) {
            try {
                otaFile.close();
            } catch (IOException ignored) {
            }
            otaFile = null;
        }
        executor = null;
        sending = false;
        // As with the BLE executor, shutdown lets a WiFi range that is already running carry on
        // until its own loop ends.
        if (wifiExecutor != null && !wifiExecutor.isShutdown()) {
            wifiExecutor.shutdown();
        }
        wifiExecutor = null;
    }

    /**
     * Opens the file for the WiFi path without starting a BLE push. It records the size, the
     * CRC-based uid and the path, and leaves running untouched. A missing, unreadable or empty
     * file is reported through abortWithError, and the method returns false.
     */
    public boolean prepareFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            abortWithError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_FILE_NOT_EXISTS);
            return false;
        }
        try {
            otaFile = new RandomAccessFile(file, "r");
            fileSize = otaFile.length();
            otaUid = FileCrcUtil.getFileCrc(path);
        } catch (IOException e) {
            BleLogger.error(logTag, e);
            abortWithError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_FILE_ERROR);
            return false;
        }
        // An empty file is rejected, and the handle opened above is closed before the error is
        // reported.
        if (fileSize <= 0) {
            running = false;
            if (otaFile != null) {
                try {
                    otaFile.close();
                } catch (IOException ignored) {
                }
                otaFile = null;
            }
            abortWithError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_FILE_ERROR);
            return false;
        }
        filePath = path;

        return true;
    }

    public void startOtaPush(String filePath, String oldVersion, String newVersion, int upgradeType, Callbacks.OtaCallback otaCallback) {
        // Convenience form for a normal, non-silent push.
        startOtaPushFull(filePath, oldVersion, newVersion, upgradeType, false, otaCallback);
    }

    /** Starts an OTA push; silentOta selects the silent transfer mode. */
    public void startOtaPushFull(String filePath, String oldVersion, String newVersion, int upgradeType, boolean silentOta, Callbacks.OtaCallback otaCallback) {
        // Reported as a restart error. abortWithError also closes the current push's file, stops
        // its loop, removes its listeners and clears running.
        if (isRunning()) {
            abortWithError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_RESTART);
            return;
        }
        // Set before the file checks so every abort path clears it. userInterrupted and aborted
        // are reset here so an earlier cancel does not end this push.
        running = true;
        userInterrupted = false;
        aborted = false;
        File file = new File(filePath);
        if (!file.exists()) {
            abortWithError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_FILE_NOT_EXISTS);
            return;
        }
        try {
            otaFile = new RandomAccessFile(file, "r");
            fileSize = otaFile.length();
        } catch (IOException e) {
            BleLogger.error(logTag, e);
            abortWithError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_FILE_ERROR);
            return;
        }
        if (fileSize <= 0) {
            running = false;
            if (otaFile != null) {
                try {
                    otaFile.close();
                } catch (IOException ignored) {
                }
                otaFile = null;
            }
            abortWithError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_FILE_ERROR);
            return;
        }
        this.filePath = filePath;
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
        this.upgradeType = upgradeType;
        this.silentOta = silentOta;
        this.otaCallback = otaCallback;
        // userInterrupted was cleared at the start of this method, so this only fires if cancel
        // ran on another thread in the meantime.
        if (userInterrupted) {
            abortWithError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_USER_INTERRUPT);
            return;
        }
        sendStartCommand();
    }

    /**
     * Finish statuses chosen by sendFinishForMode: 0 for an uncancelled push, 1 for a cancelled
     * normal push, 2 for a cancelled silent push.
     */
    private static final int FILE_TRANSMISSION_STATE_NONE = 0;
    private static final int FILE_TRANSMISSION_STATE_NOMAL = 1;
    private static final int FILE_TRANSMISSION_STATE_SILENT = 2;
    /**
     * A device status of 0xFF maps to the mode-mismatch error in handleDeviceStatus.
     */
    private static final int DEVICE_STATUS_UNKNOWN = 0xFF;
    /**
     * The status sent with the finish request after the last data chunk.
     */
    private static final int DEVICE_INITIATING = 2;
    /**
     * Chunk size used once a send has failed; otherwise computeChunkSize gives 160 bytes.
     */
    private static final int SHORT_CHUNK_SIZE = 40;
    /**
     * Maximum number of attempts sendFinish makes to deliver the finish request.
     */
    private static final int MAX_FINISH_RETRY_COUNT = 5;

    private String newVersion;
    /**
     * startOffset and resumeLength come from the data request that started the loop. ackOffset and
     * ackLength hold a later request for the running loop to pick up, with -1 meaning none is
     * pending.
     */
    private long startOffset = -1;
    private long resumeLength = -1;
    private long ackOffset = -1;
    private long ackLength = -1;
    private int upgradeType;
    private Callbacks.OtaCallback otaCallback;
    private Callbacks.ProgressCallback progressCallback;
    private long fileSize;
    private String oldVersion;
    private long lastTimestamp = 0;
    private long retryStartTime = 0;
    /**
     * Only setShortChunkMode changes this flag, so once the loop switches to 40-byte chunks the
     * setting carries over to later pushes of the singleton.
     */
    private boolean shortChunkMode = false;
    private boolean aborted = false;
    private boolean silentOta;

    public void setShortChunkMode(boolean enabled) {
        this.shortChunkMode = enabled;
    }

    public int computeChunkSize() {
        // Bytes read per data packet: 40 in short mode, otherwise 160.
        return shortChunkMode ? SHORT_CHUNK_SIZE : 160;
    }

    /**
     * One listener covers start (50), finish (51) and data-request (52) responses for the whole
     * push. Without the link operation nothing can be sent, and the push ends with that error.
     */
    private void sendStartCommand() {
        BluetoothLeOperation operation = AgentManager.getInstance().getCurrentAgent().getOperation();
        if (operation == null) {
            abortWithError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL);
            return;
        }
        // transferDone guards the 50 and 51 handlers against responses that arrive after the push
        // has completed.
        lastTimestamp = 0;
        retryStartTime = 0;
        transferDone = false;
        // The uid sent in the start request, and compared against every response, is the file CRC.
        int uid = FileCrcUtil.getFileCrc(filePath);
        otaUid = uid;
        BleLogger.error(logTag, "fileSize:" + this.fileSize);
        // Registers for response types 50, 51 and 52 and sends the start request. The first
        // callback aborts when its retry argument is non-zero; the second routes each response by
        // its type.
        boolean sendData = operation.sendData(new int[]{50, 51, 52},
                new AppFotaPushReq(otaUid, oldVersion, newVersion, upgradeType, fileSize, uid, silentOta).enPkg(),
                (is_send, retry) -> {
                    if (retry != 0) {
                        abortWithError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL);
                    }
                },
                msgBytes -> {
                    // Byte 0 must be protocol type 1. The two-byte response type follows at offset
                    // 1.
                    int pvType = TntBleCommUtils.getInstance().readInt8(msgBytes, 0);
                    if (pvType != 1) {
                        BleLogger.warn(logTag, "portType miss match " + pvType + "!=local:1");
                        return;
                    }
                    int type = TntBleCommUtils.getInstance().readInt16(msgBytes, 1);
                    switch (type) {
                        case 50:
                            if (transferDone) {
                                 break;
                            }
                            AppFotaPushRsp appFotaPushRsp;
                            try {
                                appFotaPushRsp = new AppFotaPushRsp(msgBytes);
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                            // Responses carrying another uid, such as one from a different file,
                            // are ignored.
                            long pushRspUid = appFotaPushRsp.getUid();
                            if (pushRspUid != otaUid) {
                                break;
                            }
                            int pushStatus = appFotaPushRsp.getStatus();
                            
                            // 处理status=13（静默OTA传输成功）
                            if (pushStatus == 13) {
                                BleLogger.info(logTag, "Silent OTA transfer success (status=13), stopping transmission");
                                // transferDone makes any later 50 or 51 response a no-op for this
                                // push.
                                transferDone = true;
                                running = false;
                                if (otaFile != null) {
                                    try {
                                        otaFile.close();
                                    } catch (IOException ignored) {
                                    }
                                    otaFile = null;
                                }
                                if (executor != null && !executor.isShutdown()) {
                                    executor.shutdown();
                                }
                                executor = null;
                                
                                BluetoothLeOperation bluetoothLeOperation = AgentManager.getInstance().getCurrentAgent().getOperation();
                                if (bluetoothLeOperation != null) {
                                    // Only listener 52 is removed here, whereas abortWithError
                                    // removes both 50 and 52.
                                    bluetoothLeOperation.removeResponse(52);
                                }
                                if (otaCallback != null) {
                                    otaCallback.otaPushFinish();
                                }
                                break;
                            }
                            
                            // Status 0 means the start was accepted. The transfer itself begins
                            // when the device sends a data request (52).
                            if (pushStatus == DEVICE_STATUS_READY) {
                                break;
                            }
                            // Any other start status ends the push, and handleDeviceStatus maps
                            // the status to an error.
                            running = false;
                            if (otaFile != null) {
                                try {
                                    otaFile.close();
                                } catch (IOException ignored) {
                                }
                                otaFile = null;
                            }
                            if (executor != null && !executor.isShutdown()) {
                                executor.shutdown();
                            }
                            executor = null;
                            handleDeviceStatus(pushStatus);
                            break;
                        case 51:
                            if (transferDone) {
                                break;
                            }
                            AppFotaPackFinishRsp appFotaPackFinishRsp = null;
                            try {
                                appFotaPackFinishRsp = new AppFotaPackFinishRsp(msgBytes);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // A parse failure leaves the response null, so the message is ignored.
                            if (appFotaPackFinishRsp == null) {
                                break;
                            }
                            
                            // Also ignored after a user cancel, so the error already reported by
                            // cancel stands.
                            if (appFotaPackFinishRsp.getUid() != otaUid || userInterrupted) {
                                break;
                            }
                            int finishStatus = appFotaPackFinishRsp.getStatus();
                            
                            // Status 2 keeps the push open and waits for a further finish
                            // response.
                            if (finishStatus == 2) {
                                
                                BleLogger.info(logTag, "status=2 waiting call message");
                                break;
                            }
                            
                            running = false;
                            if (otaFile != null) {
                                try {
                                    otaFile.close();
                                } catch (IOException ignored) {
                                }
                                otaFile = null;
                            }
                            
                            BleLogger.info(logTag, "removeResponse OtaPushCallback");
                            // operation is the link captured when the start command was sent.
                            operation.removeResponse(52);
                            // Status 0 completes the push; any other status is mapped to an error.
                            if (finishStatus == DEVICE_STATUS_READY) {
                                transferDone = true;
                                if (otaCallback != null) {
                                    otaCallback.otaPushFinish();
                                }
                            } else {
                                handleDeviceStatus(finishStatus);
                            }
                            break;
                        case 52:
                            AppFotaPackRsp appFotaPackRsp;
                            try {
                                appFotaPackRsp = new AppFotaPackRsp(msgBytes);
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                            long packRspUid = appFotaPackRsp.getUid();
                            if (packRspUid != otaUid) {
                                BleLogger.warn(logTag, "uid miss match " + packRspUid + "!=local:" + otaUid);
                                return;
                            }
                            // A data request either starts the loop, when none is running, or is
                            // passed to the running loop through ackOffset and ackLength.
                            long corrStart = appFotaPackRsp.getStart();
                            long corrEnd = appFotaPackRsp.getEnd();
                            // An end beyond the file size becomes 0, which the loop treats as no
                            // block alignment. For example, end 5000 with fileSize 4000 gives 0.
                            if (corrEnd > fileSize) {
                                corrEnd = 0;
                            }
                            if (executor == null || executor.isShutdown() || otaFile == null) {
                                startBleOtaPush(corrStart, corrEnd);
                                return;
                            }
                            ackOffset = corrStart;
                            ackLength = corrEnd;
                            break;
                        default:
                            break;
                    }
                });
        if (!sendData) {
            abortWithError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL);
        }
    }

    /**
     * Each call builds a new one-thread executor with a one-slot queue and AbortPolicy, so work
     * submitted while it is busy beyond that slot is rejected. A user cancel that comes before the
     * loop starts sends the finish and the error instead.
     */
    private void startBleOtaPush(long startOffset, long resumeLength) {
        BleLogger.error(logTag, "StartSendFile.....");
        if (running && userInterrupted) {
            sendFinishForMode();
            abortWithError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_USER_INTERRUPT);
            return;
        }
        this.startOffset = startOffset;
        this.resumeLength = resumeLength;
        ThreadFactory factory = new ThreadFactoryBuilder().setNameFormat("tnt-ble-fota-push-loops-pool-%d").build();
        executor = new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(1), factory,
                new ThreadPoolExecutor.AbortPolicy());
        executor.execute(new PushLoopTask(this));
    }

    private boolean sending = false;
    private static final int DEVICE_STATUS_READY = 0;

    /**
     * Maps a device status to an OTA error. Codes not listed, such as 1, fall back to the generic
     * upgrade failure.
     */
    private void handleDeviceStatus(int status) {
        ProtocolConstants.OtaPushError error = ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_DEVICE_UPGRADE_FAIL;
        switch (status) {
            case DEVICE_STATUS_UNKNOWN:
                error = ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_DEVICE_MODE_NOT_MATCH;
                break;
            case 0x02:
                error = ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_DEVICE_VERSION_NOT_MATCH;
                break;
            case 0x03:
                error = ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_DEVICE_FLASH_WRITE_FAIL;
                break;
            case 0x04:
                error = ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_OTA_FILE_SIZE_TOO_LARGE;
                break;
            case 0x05:
                error = ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_DEVICE_WRITE_MORE_COUNT;
                break;
            case 0x06:
                error = ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_DEVICE_U_DISK_MODE;
                break;
            case 0x07:
                error = ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_DEVICE_RECORDING;
                break;
            case 0x08:
                error = ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_DEVICE_SPACE_LOW;
                break;
            case 0x09:
                error = ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_WORKING_NOW;
                break;
            case 0xa:
                error = ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_G101_NO_CHARGING;
                break;
            case 0xb:
                error = ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_G101_POWER_LOW;
                break;
            case 0xc:
                error = ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_G101_MODE_TRANS;
                break;
            default:
                break;
        }
        abortWithError(error);
    }

    /**
     * Set when a start response reports status 13 or a type-51 finish response reports status 0.
     */
    private boolean transferDone = false;

    /**
     * Runs on the executor thread and reads and writes the outer helper's fields directly.
     */
    private class PushLoopTask implements Runnable{

        OtaPushHelper otaPushHelper;

        PushLoopTask(OtaPushHelper otaPushHelper){
            this.otaPushHelper = otaPushHelper;
        }

        @Override
        public void run() {
            {
                byte[] data;
                try {
                    // count tracks consecutive failed sends, and three in a row abort the push.
                    // crc carries the running XOR checksum from chunk to chunk.
                    int count = 0;
                    int crc = 0;
                    long size = startOffset;
                    long blockSize = resumeLength;
                    int chunkSize = computeChunkSize();

                    if (size >= 0) {
                        otaFile.seek(size);
                    }
                    boolean encounteredNoResponse = false;
                    // The loop also ends when cancel sets userInterrupted or a teardown nulls
                    // otaFile.
                    while (size < fileSize && !userInterrupted && otaFile != null) {
                        if (aborted) {
                            return;
                        }

                        // A pending data request moves the read position. The offset is aligned
                        // down to a multiple of the block size in use, which comes from the
                        // earlier request. For example, ackOffset 1000 with blockSize 320 seeks to
                        // 960, and blockSize then takes the new length.
                        if (ackOffset >= 0 && executor != null) {
                            if (blockSize > 0) {
                                long seekPos = Math.max(0, ackOffset - (ackOffset % blockSize));
                                otaFile.seek(seekPos);
                                size = seekPos;
                            } else {
                                size = ackOffset;
                                otaFile.seek(ackOffset);
                            }
                            blockSize = ackLength;
                            ackOffset = -1;
                            ackLength = -1;
                        }

                        int readSize = chunkSize;
                        // The last chunk is trimmed to the bytes left. For example, fileSize 1000
                        // at size 960 reads only 40 bytes.
                        if (size + readSize > fileSize) {
                            readSize = (int) (fileSize - size);
                        }

                        byte[] fileData = new byte[readSize];
                        int actualSize = otaFile.read(fileData);
                        // End of file, or no bytes read, stops the loop without sending a finish.
                        if (actualSize <= 0) {
                            break;
                        }
                        // The checksum is a running XOR of every byte sent so far, kept to its low
                        // 8 bits. Bytes are sign-extended before the XOR, which is why the result
                        // is masked.
                        int start_crc = ((int) crc) & 0xFF;
                        if (actualSize < readSize) {
                            byte[] subData = new byte[actualSize];
                            System.arraycopy(fileData, 0, subData, 0, actualSize);
                            data = subData;
                            readSize = actualSize;
                        } else {
                            readSize = actualSize;
                            data = fileData;
                        }
                        crc = start_crc;
                        for (byte b : data) {
                            crc ^= (int) b;
                        }
                        size += (long) readSize;
                        // mode is 1 only for the chunk that reaches fileSize. It is XORed into the
                        // checksum sent with that chunk; for example, a running XOR of 0x03 is
                        // sent as 0x02.
                        boolean isEnd = (size == fileSize);
                        int mode = isEnd ? 1 : 0;
                        start_crc = (crc & 0xFF);
                        crc = start_crc ^ mode;
                        // The offset sent is the end of this chunk (size after the add), cast to
                        // int, and no response callbacks are registered.
                        boolean sendData = AgentManager.getInstance().getCurrentAgent().getOperation().sendData(
                                new int[]{BleConstants.ResponseType.APP_FOTA_PACK},
                                new AppPushPackDataReq((int) size, data, mode, (int) otaUid, crc).enPkg(),
                                null, null);
                        // count is reset on every successful send, so only three consecutive
                        // failures abort.
                        if (!sendData) {
                            count++;
                            if (count >= 3) {
                                abortWithError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL);
                                return;
                            }
                        } else {
                            count = 0;
                        }
                        // Progress is reported as a percentage of fileSize, including for chunks
                        // whose send failed.
                        if (progressCallback != null) {
                            progressCallback.otaPushProgress((double)size/fileSize*100);
                        }

                        // The first failed send switches this push, and later ones, to 40-byte
                        // chunks.
                        if (!encounteredNoResponse && !sendData) {
                            encounteredNoResponse = true;
                            BleLogger.warn(logTag, "Detected response timeout, switching to BLE mode");
                            setShortChunkMode(true);
                            chunkSize = SHORT_CHUNK_SIZE;
                        }
                        
                        // After the last chunk, sendFinish is called with status 2 and the loop
                        // exits. sendFinish also shuts this executor down.
                        if (mode == 1) {
                            sendFinish(DEVICE_INITIATING);
                            break;
                        }
                    }
                } catch (IOException e) {
                    // A read or seek error during a live push sends a finish and reports a file
                    // error. After a user cancel only the finish is sent, because cancel has
                    // already reported the error.
                    if (!userInterrupted) {
                        if (!running) {
                            return;
                        }
                        running = false;
                        sendFinishForMode();
                        abortWithError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_FILE_ERROR);
                        try {
                            if (otaFile != null) {
                                otaFile.close();
                                otaFile = null;
                            }
                        } catch (IOException ignored) {
                        }
                    } else {
                        sendFinishForMode();
                    }
                }
            }
        }
    }

    /**
     * Sends the finish request (51) from its own one-thread executor, making up to 5 attempts.
     * Each attempt waits between 600 ms and about 6 s for the send callback. The first finish
     * response shuts the executor down, which ends the retry loop.
     */
    private void sendFinish(final int status) {
        if (aborted) return;
        BleLogger.info(logTag, "sendFinish:" + status);
        // Stops the data loop before the finish is sent.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            executor = null;
        }
        BluetoothLeOperation bluetoothLeOperation = AgentManager.getInstance().getCurrentAgent().getOperation();
        if (bluetoothLeOperation == null) {
            return;
        }
        
        final BluetoothLeOperation bleOp = bluetoothLeOperation;
                    ThreadFactory factory = new ThreadFactoryBuilder().setNameFormat("tnt-sendFinish-pool-%d").build();
                    final ExecutorService executorService = new ThreadPoolExecutor(1, 1,
                            0L, TimeUnit.MILLISECONDS,
                            new LinkedBlockingQueue<Runnable>(1), factory,
                            new ThreadPoolExecutor.AbortPolicy());

                    executorService.execute(new Runnable() {
                        boolean isResult = false;
                        int count = 0;
                        boolean waitingCallback = false;

                        @Override
                        public void run() {
                            // The loop stops on a result, after the maximum number of attempts, or
                            // once the response handler shuts the executor down.
                            while (!isResult && count < MAX_FINISH_RETRY_COUNT && !executorService.isShutdown()) {
                                BleLogger.info(logTag, "sendFinish count:" + count);
                                // A lost connection ends the retries without reporting an error.
                                if (bleOp == null || !bleOp.isConnected()) {
                                    BleLogger.info(logTag, "bluetoothLeOperation is disconnect");
                                    return;
                                }
                                
                                waitingCallback = true;
                                
                                boolean send = bleOp.sendData(new int[]{51},
                                        new AppFotaPackFinishReq(otaUid, status).enPkg(),
                                        (is_send, retry) -> {
                                            // Clearing waitingCallback lets the wait below end at
                                            // its next 600 ms check.
                                            waitingCallback = false;
                                            
                                            if (retry != 0 && !userInterrupted && count >= MAX_FINISH_RETRY_COUNT) {
                                                abortWithError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL);
                                            }
                                        },
                                        msgBytes -> {
                                            // Only the first finish response is processed.
                                            // Shutting the executor down also stops any further
                                            // retries.
                                            if (executorService.isShutdown()) {
                                                return;
                                            }

                                            executorService.shutdown();
                                            BleLogger.info(logTag, "sendFinish executorService purge isResult");
                                            isResult = true;

                                            AppFotaPackFinishRsp appFotaPackFinishRsp = null;
                                            try {
                                                appFotaPackFinishRsp = new AppFotaPackFinishRsp(msgBytes);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            if (appFotaPackFinishRsp == null) {
                                                return;
                                            }
                                            
                                            if (appFotaPackFinishRsp.getUid() != otaUid || userInterrupted) {
                                                return;
                                            }
                                            // Same outcome handling as the type-51 case in
                                            // sendStartCommand, except that transferDone is not
                                            // set here.
                                            int finishStatus = appFotaPackFinishRsp.getStatus();

                                            if (finishStatus == 2) {
                                                BleLogger.info(logTag, "status=2 waiting call message");
                                                return;
                                            }

                                            running = false;
                                            if (otaFile != null) {
                                                try {
                                                    otaFile.close();
                                                } catch (IOException ignored) {
                                                }
                                                otaFile = null;                                            }
                                            // remove listener
                                            BleLogger.info(logTag, "removeResponse OtaPushCallback");
                                            bleOp.removeResponse(52);
                                            if (finishStatus == DEVICE_STATUS_READY) {
                                                if (otaCallback != null) {
                                                    otaCallback.otaPushFinish();
                                                }
                                            } else {
                                                handleDeviceStatus(finishStatus);
                                            }
                                        }
                                );
                                if (!send) {
                                    waitingCallback = false;
                                    // Reported when the last attempt cannot be queued either.
                                    if (otaCallback != null && !userInterrupted && count + 1 >= MAX_FINISH_RETRY_COUNT) {
                                        otaCallback.otaPushError(ProtocolConstants.OtaPushError.OTA_PUSH_ERROR_SEND_BLE_COMMAND_FAIL);
                                    }
                                }
                                // Each attempt waits 600 ms at least once, and up to 10 times
                                // (about 6 s) while the send callback is still pending. Nothing
                                // else can notify the fresh local lock, so each wait only times
                                // out.
                                int timeCount = 0;
                                do {
                                    Object object = new Object();
                                    synchronized (object) {
                                        object.notify();
                                        try {
                                            object.wait(600);
                                        } catch (InterruptedException e) {
                                            BleLogger.error(logTag, e, "sendFinish : count:" + count);
                                        }
                                        object.notify();
                                    }
                                }
                                while (++timeCount < 10 && waitingCallback);
                                // count rises even when the send succeeded, so 5 attempts with no
                                // response exhaust the retries.
                                count++;
                            }
                            BleLogger.info(logTag, "sendFinish executorService purge if (isResult(" + isResult + ") || count(" + count + ") >= " + MAX_FINISH_RETRY_COUNT + " || isShutdown(" + executorService.isShutdown() + "))");
                        }
                    });
    }
    
    private void sendFinishForMode() {
        // Status 0 when the push was not cancelled. On a cancel, status 1 for a normal push or 2
        // for a silent one.
        int mode = userInterrupted ? (silentOta ? FILE_TRANSMISSION_STATE_SILENT : FILE_TRANSMISSION_STATE_NOMAL) : FILE_TRANSMISSION_STATE_NONE;
        sendFinish(mode);
    }
    
    /**
     * Shared teardown for every failure. It removes listeners 50 and 52, while the 51 listener
     * stays registered.
     */
    private void abortWithError(ProtocolConstants.OtaPushError error) {
        running = false;
        if (otaFile != null) {
            try {
                otaFile.close();
            } catch (Exception ignored) {
            }
            otaFile = null;
        }
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        executor = null;
        BluetoothLeOperation ble = AgentManager.getInstance().getCurrentAgent().getOperation();
        if (ble != null) {
            ble.removeResponse(50);
            ble.removeResponse(52);
        }
        // The error goes to whichever callback was last set, including one left from an earlier
        // push.
        if (otaCallback != null) {
            otaCallback.otaPushError(error);
        }
    }
    
    public void setOtaCallback(Callbacks.OtaCallback callback) {
        this.otaCallback = callback;
    }
    
    /**
     * Also clears sending, so a later startWifiOtaPush call is not refused as busy.
     */
    public void closeOtaFile() {
        if (otaFile != null) {
            try {
                otaFile.close();
            } catch (IOException e) {
                BleLogger.error(logTag, "WiFi OTA: Error closing file", e);
            }
            otaFile = null;
        }
        sending = false;
    }
    
    /**
     * Sends bytes from start to end of the already opened file as SendOtaPackageReq packets queued
     * on the WiFi socket, paced to rate packets per second. It needs otaFile opened by prepareFile
     * or a BLE start. Bad arguments, a send in progress, no open file, or a start at or past
     * fileSize make it return without doing anything.
     */
    public void startWifiOtaPush(WifiSocketOperation webSocket, int start, int end, int packageSize, int requestId, int rate, Callbacks.ProgressCallback callback) {
        if (packageSize <= 0 || end <= 0 || rate <= 0) {
            return;
        }
        this.progressCallback = callback;
        this.wifiSender = webSocket;
        
        // Check if already sending
        if (sending) {
            return;
        }
        
        if (otaFile == null || fileSize <= 0 || start >= fileSize) {
            return;
        }
        
        long interval = 0;
        if (rate > 0) {
            // Integer division: rate 20 gives 50 ms per packet, and any rate above 1000 gives 0,
            // which turns pacing off.
            interval = 1000 / rate;  // rate is packages per second
        } else {
            interval = 100; // default 10 packets per second
        }
        
        // Reuse existing executor or create new one
        if (wifiExecutor == null || wifiExecutor.isShutdown()) {
            ThreadFactory factory = new ThreadFactoryBuilder()
                    .setNameFormat("tnt-wifi-ota-push-pool-%d")
                    .build();
            wifiExecutor = new ThreadPoolExecutor(1, 1,
                    0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<>(1), factory,
                    new ThreadPoolExecutor.AbortPolicy());
        }
        
        // Set sending flag
        sending = true;
        
        // Start reading and sending data using the executor (asynchronously)
        final long finalInterval = interval;
        wifiExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Seek to start position, wherever an earlier range left the file
                    if (start >= 0) {
                        otaFile.seek(start);
                    }
                    
                    // currentPos is an int offset, and each packet records its own start as
                    // currentPos - toRead.
                    int currentPos = start;
                    byte[] buffer;
                    
                    // Read and send all data from start to end
                    while (currentPos < end && otaFile != null) {
                        long startTime = System.currentTimeMillis();
                        
                        // Calculate how much to read
                        int toRead = packageSize;
                        if (currentPos + toRead > end) {
                            toRead = end - currentPos;
                        }
                        
                        // Read data from file
                        buffer = new byte[toRead];
                        int actualRead = otaFile.read(buffer);
                        if (actualRead <= 0) {
                            break;
                        }
                        
                        // Adjust buffer size if actual read is smaller
                        byte[] dataToSend;
                        if (actualRead < toRead) {
                            dataToSend = new byte[actualRead];
                            System.arraycopy(buffer, 0, dataToSend, 0, actualRead);
                            toRead = actualRead;
                        } else {
                            dataToSend = buffer;
                        }
                        
                        currentPos += toRead;
                        
                        // Check if this is the last packet
                        boolean isFinalPacket = (currentPos >= fileSize);
                        
                        // Queue the package using SendOtaPackageReq
                        SendOtaPackageReq sendReq = new SendOtaPackageReq(
                            currentPos - toRead, 
                            toRead, 
                            isFinalPacket, 
                            requestId, 
                            dataToSend
                        );
                        
                        PendingRequest request = new PendingRequest(
                            new int[]{21},
                            sendReq.enPkg(),
                            true,
                            null
                        );
                        
                        if (wifiSender != null) {
                            wifiSender.enqueueRequest(request);
                        } else {
                            break;
                        }
                        
                        // Calculate elapsed time and wait
                        long elapsed = System.currentTimeMillis() - startTime;
                        if (progressCallback != null) {
                            double progress = ((double) currentPos / (double) fileSize) * 100.0;
                            progressCallback.otaPushProgress(progress);
                        }
                        // The last packet of the file reports 100% and ends the range.
                        if (isFinalPacket) {
                            if (progressCallback != null) {
                                progressCallback.otaPushProgress(100.0);
                            }
                            sending = false;
                            break;
                        }
                        
                        // No sleep after the range's last packet, or when the interval is 0 (rate
                        // above 1000).
                        if (currentPos >= end || finalInterval <= 0) {
                            continue;
                        }
                        
                        long sleepTime = finalInterval - elapsed;
                        if (sleepTime > 0) {
                            try {
                                Thread.sleep(sleepTime);
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag and stops sending the rest of the
                                // range.
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    }
                    // Every exit path clears sending so that the next range can start.
                    sending = false;
                } catch (IOException e) {
                    BleLogger.error(logTag, "WiFi OTA: Error reading file", e);
                    sending = false;
                } catch (Exception e) {
                    BleLogger.error(logTag, "WiFi OTA: Unexpected error", e);
                    sending = false;
                }
            }
        });
    }

}
