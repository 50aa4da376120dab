/*
 * Provides one shared Conscrypt hostname verifier whose two verify methods both defer to the
 * platform's default HTTPS hostname verifier. The certificate chain argument is never inspected,
 * so the result depends only on hostname and session.
 */
package app.compat;

import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.conscrypt.ConscryptHostnameVerifier;

public final class TrustAllHostnameVerifier implements ConscryptHostnameVerifier {

    public static final TrustAllHostnameVerifier INSTANCE = new TrustAllHostnameVerifier();

    public final boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    @Override
    public boolean verify(X509Certificate[] certChain, String hostname, SSLSession session) {
        return verify(hostname, session);
    }
}
