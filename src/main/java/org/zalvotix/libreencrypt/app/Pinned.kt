/*
 * A client that trusts one server certificate, named by the SHA-256 fingerprint of its DER form
 * (hex, with or without colons). An empty pin leaves the client as it is, trusting the system.
 */
package org.zalvotix.libreencrypt.app

import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

fun pinnedTo(http: OkHttpClient, pin: String): OkHttpClient {
    val want = pin.replace(":", "").lowercase()
    if (want.isEmpty()) return http
    val trust = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
            throw CertificateException("no client certificates")
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            val got = MessageDigest.getInstance("SHA-256").digest(chain.first().encoded)
                .joinToString("") { "%02x".format(it) }
            if (got != want) throw CertificateException("the server's certificate isn't the one expected")
        }
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
    val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }
    // The pinned certificate is the identity, so the host name in it is not checked again.
    return http.newBuilder().sslSocketFactory(tls.socketFactory, trust).hostnameVerifier { _, _ -> true }.build()
}
