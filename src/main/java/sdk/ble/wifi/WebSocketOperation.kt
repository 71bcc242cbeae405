/*
 * Runs a WebSocket server on port 8081 that accepts a device connection and exchanges binary
 * frames with it. Callers queue requests with addRequest, and startServer launches a coroutine on
 * the IO dispatcher that takes them one at a time and sends each over the single tracked
 * connection. Server callbacks update that connection and forward connect, disconnect, incoming
 * bytes and port-in-use errors to the listener. Queued requests are sent only after startServer
 * runs, and stopServer or destroy ends both the server and the sending loop.
 */
package sdk.ble.wifi

import android.util.Log
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class WebSocketOperation {
    /**
     * Unbounded FIFO shared between addRequest callers and the sending coroutine, so offer never
     * blocks here.
     */
    private val requestQueue = LinkedBlockingQueue<WifiRequestBean>()
    private var server: WebSocketServer? = null
    /**
     * The most recently opened client; only one is tracked, so a second device that opens replaces
     * the first as the send target.
     */
    private var connection: WebSocket? = null

    private var listener: WebSocketOperationListener? = null
    /**
     * Set while a sent request expects a response; processRequest clears it when sending fails or
     * when no response is expected.
     */
    private var currentRequest: WifiRequestBean? = null

    /**
     * Loop flag for the sending coroutine; it is atomic because the caller of stopServer writes it
     * and an IO thread reads it.
     */
    private val running = AtomicBoolean(false)
    private var asyncJob: Job? = null

    fun addRequest(request: WifiRequestBean) {
        this.requestQueue.offer(request)
    }

    fun destroy() {
        stopServer()
        // Clears pending requests after the loop has stopped, so none of them are sent on a later
        // startServer.
        requestQueue.clear()
        currentRequest = null
    }

    /**
     * Check if there is a connected WebSocket client
     */
    fun isConnected(): Boolean {
        return connection?.isOpen == true
    }

    /**
     * Send a queued request to the connected client
     */
    private fun processRequest(request: WifiRequestBean) {
        // A request taken while disconnected is dropped, not put back in the queue.
        if (!isConnected()) {
            Log.w(TAG, "Cannot process request - device not connected")
            return
        }
        Log.d(TAG, "Processing request from queue, data size: ${request.value.size} bytes")
        currentRequest = request
        // sendMessage returns false both when the connection is closed and when the send throws.
        if (!sendMessage(request.value)) {
            Log.w(TAG, "Failed to send request, clearing current request")
            currentRequest = null
            return
        }
        if (request.response == null) {
            Log.d(TAG, "Request sent successfully, no response expected")
            currentRequest = null
            return
        }
        Log.d(TAG, "Request sent, waiting for response")
    }

    /**
     * Send message to connected client
     *
     * @param data Byte array to send
     * @return Whether sending was successful
     */
    fun sendMessage(data: ByteArray): Boolean {
        val conn = connection
        if (conn?.isOpen != true) {
            Log.w(TAG, "Cannot send message - no connected device")
            return false
        }

        return try {
            // Log message type for debugging
            val typeName = if (data.size >= 6) {
                val typeLow = data[4].toInt() and 0xFF
                val typeHigh = data[5].toInt() and 0xFF
                // Bytes 4 and 5 form a little-endian 16-bit type, so bytes 0x0C, 0x00 give 12 and
                // are logged as FILE_SYNC; the value is used only for the log label.
                val requestType = typeLow or (typeHigh shl 8)
                when (requestType) {
                    1 -> "HANDSHAKE"
                    2 -> "SAY_HELLO_ACK"
                    3 -> "HEARTBEAT_PONG"
                    11 -> "GET_FILE_LIST"
                    12 -> "FILE_SYNC"
                    15 -> "FILE_SYNC_STOP"
                    else -> "TYPE_$requestType"
                }
            } else {
                "UNKNOWN"
            }
            // Sends one binary frame; an exception here, such as the socket closing after the
            // isOpen check, is caught and returned as false.
            conn.send(data)
            Log.d(
                TAG,
                "Sent message [$typeName]: ${data.toHexString()}"
            )
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send message: ${e.message}")
            false
        }
    }

    fun setListener(listener: WebSocketOperationListener) {
        this.listener = listener
    }

    /**
     * Start WebSocket server to listen for device connections
     *
     * Server listens on port 8081
     */
    fun startServer() {
        // A second call while a server exists does nothing, so the port is never bound twice and
        // no second sending loop starts.
        if (server != null) {
            Log.w(TAG, "Server already running")
            return
        }

        Log.i(TAG, "Starting WebSocket server on port 8081")

        server = object : WebSocketServer(InetSocketAddress(8081)) {
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
                Log.i(TAG, "Device connected: ${conn.remoteSocketAddress.hostString}")
                // Callbacks run on the library's threads, so connection is written there and read
                // from the sending coroutine.
                connection = conn
                listener?.onClientConnected()
            }

            override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
                Log.w(TAG, "Device disconnected - Code: $code, Reason: '$reason', Remote: $remote")
                // Clears only when the closing socket is the tracked one, so the close of a
                // replaced client keeps the newer connection; the listener is notified in either
                // case.
                if (connection == conn) {
                    connection = null
                }
                listener?.onClientDisconnected()
            }

            override fun onMessage(conn: WebSocket, message: String) {
                Log.d(TAG, "Received string message: $message")
            }

            override fun onMessage(conn: WebSocket, message: ByteBuffer) {
                // Copies the bytes from the buffer's current position to its limit, so the
                // listener gets its own array.
                val bytes = ByteArray(message.remaining())
                message.get(bytes)
                val len = bytes.size
                // Messages of 100 bytes or more are still delivered but are not logged.
                if (len < 100) { // Only log small messages
                    Log.d(
                        TAG, "Received binary message: ${
                            bytes.toHexString()
                        }"
                    )
                }
                listener?.onClientMessage(bytes)
            }

            override fun onError(conn: WebSocket?, ex: Exception) {
                Log.e(TAG, "WebSocket error: ${ex.message}", ex)

                // Bind failures are detected by message text, and the connection is left
                // untouched. Other errors report a disconnect, including server-level ones where
                // conn is null.
                if (ex.message?.contains("Address already in use") == true) {
                    listener?.onServerPortUsed()
                } else {
                    if (connection == conn) {
                        connection = null
                    }
                    listener?.onClientDisconnected()
                }
            }

            override fun onStart() {
                Log.i(TAG, "WebSocket server started successfully")
                // Disable the library's connection lost check
                connectionLostTimeout = 0
                // Set socket options
                setReuseAddr(true)
                setTcpNoDelay(true)
            }
        }

        // Set before start so the listening socket binds with address reuse, which lets a restart
        // bind port 8081 while the previous socket lingers.
        server?.isReuseAddr = true
        server?.start()
        // Set after start so the loop condition below holds when the loop is entered.
        running.set(true)

        asyncJob = CoroutineScope(Dispatchers.IO).launch {
            // Send queued requests one by one while the server runs
            while (isActive && running.get()) {
                // take blocks until a request arrives; runInterruptible lets asyncJob.cancel
                // interrupt that blocked thread, so stopServer can end the loop even while the
                // queue is empty.
                val request = runInterruptible { requestQueue.take() }
                processRequest(request)
            }
        }
    }

    /**
     * Stop WebSocket server and close connections
     */
    fun stopServer() {
        Log.i(TAG, "Stopping WebSocket server")
        // Cleared before cancelling so the loop also exits if it is between take and its next
        // check.
        running.set(false)
        asyncJob?.cancel()

        connection?.close()
        connection = null

        server?.let { webSocketServer ->
            try {
                // Waits up to 1000 ms for the server threads to finish; an interrupt during that
                // wait is logged, and the reference is still cleared.
                webSocketServer.stop(1000)
            } catch (e: InterruptedException) {
                Log.e(TAG, "Error stopping server: ${e.message}")
            }
        }
        server = null
    }

    /**
     * Listener for WebSocket events
     */
    interface WebSocketOperationListener {
        fun onClientConnected()

        fun onClientDisconnected()

        /**
         * Called when client sends a message
         */
        fun onClientMessage(data: ByteArray)

        /**
         * Called when server port is already in use
         */
        fun onServerPortUsed()
    }

    companion object {
        private const val TAG = "WebSocketOperation"
    }
}

/**
 * Writes two lowercase hex digits per byte with no separator, so bytes 0x0A, 0xFF give "0aff".
 */
private fun ByteArray.toHexString(): String = joinToString("") { "%02x".format(it) }
