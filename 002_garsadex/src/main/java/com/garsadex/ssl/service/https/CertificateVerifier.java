package com.garsadex.ssl.service.https;

/**
 * Decides whether the server's certificate of an HttpRequest is trusted.
 */
public interface CertificateVerifier {

    boolean verify(SSLSession session);
}
