/*
 * Checks that PinnedTls's client rejects a TLS server whose self-signed certificate is not from
 * the pinned CA.
 */
package com.b3.connector

import javax.net.ssl.SSLHandshakeException

import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.*
import org.junit.Test

class PinnedTlsTest {
    @Test fun refusesServerWhoseCertificateIsNotFromB3RootCa() {
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        MockWebServer().use { server ->
            server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
            server.enqueue(MockResponse())
            // Using localhost to match the certificate name makes trust the failing check; a
            // hostname mismatch would surface as SSLPeerUnverifiedException instead.
            val url = server.url("/").newBuilder().host("localhost").build()
            assertThrows(SSLHandshakeException::class.java) {
                PinnedTls.wsClient.newCall(Request.Builder().url(url).build()).execute()
            }
        }
    }
}
