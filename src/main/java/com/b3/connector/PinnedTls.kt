package com.b3.connector

import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient

/**
 * TLS for the wake WebSocket: trusts only the B3 Root CA below.
 */
object PinnedTls {

    private const val B3_CA_PEM = """-----BEGIN CERTIFICATE-----
MIIBrTCCAVKgAwIBAgIUAJUjOpASn7usxfmPqIgoLqvKOZ8wCgYIKoZIzj0EAwIw
IjETMBEGA1UEAwwKQjMgUm9vdCBDQTELMAkGA1UECgwCQjMwHhcNMjYwNzA4MTIw
MTM5WhcNNDYwNzAzMTIwMTM5WjAiMRMwEQYDVQQDDApCMyBSb290IENBMQswCQYD
VQQKDAJCMzBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABHlcZ8ifvAW+UDQuZAEV
6Rv/6L1arormOPafS2OrOThILY7y66X11dKU4rwrj+fYHxw8LrcJZ3E8IXHZ26ck
GIijZjBkMB0GA1UdDgQWBBToUTjSgWZX3AQfV8HFLDwgkpM5CTAfBgNVHSMEGDAW
gBToUTjSgWZX3AQfV8HFLDwgkpM5CTASBgNVHRMBAf8ECDAGAQH/AgEAMA4GA1Ud
DwEB/wQEAwIBBjAKBggqhkjOPQQDAgNJADBGAiEAgE0eNx/IqBnv+WATHOygkIam
EeY1HgXA1l6BMsHG64UCIQD0o6F/fjKEdEE0XaOhks8ue4ZpYlQXDoETl5ol/m3E
+Q==
-----END CERTIFICATE-----"""

    /** Trust manager whose only trust anchor is the B3 Root CA. */
    private val trustManager: X509TrustManager by lazy {
        val cf = CertificateFactory.getInstance("X.509")
        val b3Ca = cf.generateCertificate(B3_CA_PEM.byteInputStream()) as X509Certificate
        val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry("b3-root-ca", b3Ca)
        }
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(ks) }.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    private val socketFactory: SSLSocketFactory by lazy {
        SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }.socketFactory
    }

    val wsClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .sslSocketFactory(socketFactory, trustManager)
            // Ping interval and connect timeout bound how long a dead
            // connection can go unnoticed.
            .pingInterval(8, TimeUnit.SECONDS)
            .connectTimeout(15, TimeUnit.SECONDS)
            .build()
    }
}
