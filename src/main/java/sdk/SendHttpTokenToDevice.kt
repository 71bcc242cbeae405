package sdk

import sdk.util.Logger

/**
 * The device chooses every chunk's offset and size, and a CRC check follows the transfer. Failures
 * and exceptions are only logged, and the caller gets no result.
 */
suspend fun sendHttpTokenToDevice(fileType: Int, tokenBytes: ByteArray, crc: Short) {
    try {
        // 1. Initiate the file sync process and wait for the device's response.
        val initialResponse = NiceBuildSdk.syncAppFileInfoSuspend(fileType, tokenBytes.size.toLong())
        if (initialResponse == null) {
            Logger.e("syncAppFileInfoSuspend returned null. Aborting.")
            return
        }

        // 2. Start the data transfer loop based on the initial response.
        var currentOffset = initialResponse.offset
        var currentChunkSize = initialResponse.size
        var isFinished = initialResponse.isFinished

        while (!isFinished) {
            val endOffset = currentOffset + currentChunkSize
            // This keeps copyOfRange in bounds. For example, 100 bytes with offset 64 and size 64
            // would end at 128.
            if (endOffset > tokenBytes.size) {
                Logger.e("Error: trying to read beyond tokenBytes boundary.")
                return
            }

            val normalizedTokenBytes = tokenBytes.copyOfRange(currentOffset.toInt(), endOffset.toInt())

            val nextResponse =
                NiceBuildSdk.syncAppFileDataSuspend(fileType, currentOffset, currentChunkSize, normalizedTokenBytes)
            if (nextResponse == null) {
                Logger.e("syncAppFileDataSuspend returned null. Aborting.")
                return
            }

            // Offset and size are taken only from responses not marked finished.
            isFinished = nextResponse.isFinished
            if (!isFinished) {
                currentOffset = nextResponse.offset
                currentChunkSize = nextResponse.size // The device tells us the next chunk size.
            }
        }

        Logger.d("Data transfer finished. Sending CRC check.")

        // 3. After the transfer is complete, send the CRC check command and wait for the result.
        val checkResponse = NiceBuildSdk.fileDataCheckSuspend(initialResponse.type, crc)
        if (checkResponse == null) {
            Logger.e("fileDataCheckSuspend returned null. CRC check failed.")
            return
        }

        // 4. Handle the final result of the CRC check.
        if (checkResponse.result == 0) {
            Logger.i("Successfully sent http token to device. CRC check passed.")
        } else {
            Logger.e("Failed to send http token. CRC check failed with result: ${checkResponse.result}")
        }

    } catch (e: Exception) {
        Logger.e(e, "Exception during token sending: ${e.message}")
    }
}
