// Stand-in support, not product code: the TLS identity of the stand-in servers on 127.0.0.1.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * An HTTPS server on 127.0.0.1 (a free port) with the certificate the build makes for the
 * stand-ins (system property standin.keystore, a PKCS12 file; the test run trusts it through
 * javax.net.ssl.trustStore), routing every request to handle.
 */
internal fun startHttpsServer(handle: (HttpExchange) -> Unit): HttpsServer {
    val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.httpsConfigurator = HttpsConfigurator(standInTls())
    server.createContext("/") { exchange ->
        try {
            handle(exchange)
        } catch (e: Exception) {
            exchange.reply(500, e.toString())
        } finally {
            exchange.close()
        }
    }
    server.start()
    return server
}

/** The server side of TLS with the stand-ins' key (the provider in charge of this JVM's TLS). */
internal fun standInTls(): SSLContext {
    val password = System.getProperty("standin.keystore.password", "standin").toCharArray()
    val keys = KeyStore.getInstance("PKCS12")
    FileInputStream(System.getProperty("standin.keystore")).use { keys.load(it, password) }
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
    keyManagers.init(keys, password)
    return SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
}

internal fun HttpExchange.reply(status: Int, body: String, contentType: String = "application/json") =
    reply(status, body.toByteArray(), contentType)

internal fun HttpExchange.reply(status: Int, body: ByteArray, contentType: String = "application/octet-stream") {
    responseHeaders.set("Content-Type", contentType)
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.use { it.write(body) }
}
