// Stand-in, for the tests and the example, of the manifest host models.manifest-host.example: an HTTPS
// server on 127.0.0.1:443 (stubs/hosts points the name here) that serves the files of a folder.
package com.sellalin.brain

import java.io.File
import java.net.InetAddress
import javax.net.ssl.HttpsURLConnection

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * Serve i file di [cartella]: il percorso della richiesta nomina il file, un file assente risponde 404.
 * Il processo corrente si fida del suo certificato.
 */
class ServerManifest(cartella: File) : AutoCloseable {

    private val server = MockWebServer()

    init {
        val certificato = HeldCertificate.Builder().addSubjectAlternativeName("models.manifest-host.example").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificato).build().sslSocketFactory())
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificato.certificate).build().sslSocketFactory()
        )
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val file = File(cartella, request.url.encodedPath)
                return if (file.isFile) MockResponse(body = file.readText()) else MockResponse(code = 404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    override fun close() = server.close()
}
