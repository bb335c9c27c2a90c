package com.torbetro.message.stubs

import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLSocketFactory
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

/**
 * Stand-in for the messaging server's file endpoint, which can't be had here: on
 * https://localhost with a self-signed certificate, it serves the stored encrypted chunks of a
 * file at /torbetro/files/<id>/chunks/<index> only to its Bearer token, and 404 otherwise.
 */
class ChunkServer(private val token: String) : Closeable {
    private val chunks = ConcurrentHashMap<String, ByteArray>()
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    private val server = MockWebServer()

    /** Trusts this server's certificate; a run installs it for HttpsURLConnection. */
    val trust: SSLSocketFactory = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
    val baseUrl: String

    init {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = Regex("/torbetro/files/([^/]+)/chunks/(\\d+)").matchEntire(request.path ?: "")
                val body = path?.let { chunks["${it.groupValues[1]}/${it.groupValues[2]}"] }
                if (body == null || request.getHeader("Authorization") != "Bearer $token") return MockResponse().setResponseCode(404)
                return MockResponse().setBody(Buffer().write(body))
            }
        }
        server.start()
        baseUrl = "https://localhost:${server.port}"
    }

    fun put(id: String, index: Int, encrypted: ByteArray) {
        chunks["$id/$index"] = encrypted
    }

    override fun close() = server.shutdown()
}
