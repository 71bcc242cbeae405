// Stand-in, not the vendor's service: the BLE SDK's licence and statistics server on 127.0.0.1.
// It grants no licence: every check and report it receives is answered with a refusal.
package standin

import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.util.Collections
import kotlin.concurrent.thread

class LicenceServer : AutoCloseable {
    /** Each request received: its path and its form parameters. */
    val requests: MutableList<Pair<String, Map<String, String>>> = Collections.synchronizedList(mutableListOf())

    // A plain socket server: the SDK sends its query unencoded ('<', '>'), which an HTTP library's
    // URI parser would reject before the licence rules are reached.
    private val server: ServerSocket = standInTls().serverSocketFactory.createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))

    init {
        thread(isDaemon = true, name = "licence-standin") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                socket.use { answer(it) }
            }
        }
    }

    private fun answer(socket: java.net.Socket) = runCatching {
        val input = socket.getInputStream().buffered()
        fun line() = generateSequence { input.read().takeIf { it >= 0 } }.takeWhile { it != '\n'.code }
            .map { it.toChar() }.joinToString("").trimEnd('\r')
        val path = line().split(' ').getOrElse(1) { "" }.substringBefore('?')
        val headers = generateSequence { line().takeIf { it.isNotEmpty() } }.toList()
        // Only a Content-Length body is read here, while HTTP/1.1 servers must also accept a
        // chunked body; a chunked request therefore gives length 0, an empty form, and its unread
        // bytes are dropped when the socket closes.
        val length = headers.firstOrNull { it.startsWith("Content-Length:", ignoreCase = true) }?.substringAfter(':')?.trim()?.toInt() ?: 0
        val body = ByteArray(length).also { var read = 0; while (read < length) read += input.read(it, read, length - read) }
        val form = String(body).split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        requests += path to form
        val reply = """{"errcode":1001,"errmsg":"no licence for this app key"}"""
        socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: ${reply.length}\r\n" +
            "Connection: close\r\n\r\n$reply").toByteArray())
        socket.getOutputStream().flush()
    }

    /** Scheme, host and port, the form HttpHelper.baseUrl takes. */
    val baseUrl: String get() = "https://127.0.0.1:${server.localPort}"

    override fun close() = server.close()
}
