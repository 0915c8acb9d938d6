// Stand-in for the app backend (not app code): the TLS certificate the stand-in serves with, made once
// per process for `localhost` and the loopback address, and how the run comes to trust it.
package stubs.backend

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object BackendTrust {
    private const val PASSWORD = "changeit"

    val certificate: HeldCertificate by lazy {
        HeldCertificate.Builder()
            .commonName("localhost")
            .addSubjectAlternativeName("localhost")
            .addSubjectAlternativeName(InetAddress.getLoopbackAddress().hostAddress)
            .build()
    }

    /** What the server presents. */
    internal val serverCertificates: HandshakeCertificates by lazy {
        HandshakeCertificates.Builder().heldCertificate(certificate).build()
    }

    /** A client side that trusts the stand-in (and the platform's usual roots). */
    val clientCertificates: HandshakeCertificates by lazy {
        HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).addPlatformTrustedCertificates().build()
    }
    val trustManager: X509TrustManager get() = clientCertificates.trustManager
    val sslSocketFactory: SSLSocketFactory get() = clientCertificates.sslSocketFactory()

    /**
     * Writes a trust store holding the JDK's roots plus this certificate and points the
     * `javax.net.ssl.trustStore*` properties at it, so every OkHttpClient built afterwards in this
     * process (OkHttp takes the platform's default TrustManagerFactory) trusts the stand-in with no
     * change in the app. Idempotent; BackendStandIn.start calls it.
     */
    val trustStore: File by lazy {
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        runCatching {
            val cacerts = File(System.getProperty("java.home"), "lib/security/cacerts")
            val jdk = KeyStore.getInstance(cacerts, PASSWORD.toCharArray())
            for (alias in jdk.aliases()) if (jdk.isCertificateEntry(alias)) store.setCertificateEntry(alias, jdk.getCertificate(alias))
        }
        store.setCertificateEntry("manhwavault-backend-stand-in", certificate.certificate)
        val file = File.createTempFile("backend-stand-in-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, PASSWORD.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        file
    }

    fun install(): File = trustStore
}
