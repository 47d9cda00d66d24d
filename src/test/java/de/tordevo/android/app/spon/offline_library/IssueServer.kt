/*
 * Runs a local HTTPS server with a key pair that the JDK's keytool generates on every
 * construction. One SSLContext built from that keystore presents the certificate to clients.
 * Installed as the default socket factory, it also makes HttpsURLConnection clients in this JVM
 * accept the certificate. url() addresses the port chosen at start, and close() stops the server
 * without waiting.
 */
package de.tordevo.android.app.spon.offline_library

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * The publication host for tests: an HTTPS server on 127.0.0.1 (the downloader speaks HTTPS only)
 * serving [files] by path, 404 for anything else. Its certificate is made with the JDK's keytool
 * and trusted for this JVM's HTTPS connections. Stops on [close].
 */
class IssueServer(private val files: Map<String, String>) : AutoCloseable {
    private val server: HttpsServer

    init {
        // createTempFile only reserves a unique name. Deleting the empty file leaves keytool to
        // create the keystore at that path.
        val store = File.createTempFile("issue-server", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "host", "-keyalg", "RSA", "-keysize", "2048", "-validity", "1",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
        ).redirectErrorStream(true).start()
        // redirectErrorStream merges keytool's stderr into its stdout, so a non-zero exit fails
        // with its messages.
        check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val ssl = SSLContext.getInstance("TLS")
        // The keystore holds the single generated entry and serves as both key material and trust
        // anchor. null selects the default SecureRandom.
        ssl.init(
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD.toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
            null,
        )
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        // Port 0 lets the system pick a free port, read back in url(). A backlog of 0 means the
        // system default.
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]?.toByteArray()
            // For HttpExchange a length of -1 means no body is sent, which is what the 404 needs.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    fun url(path: String) = "https://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)

    private companion object {
        const val PASSWORD = "issue-server"
    }
}
