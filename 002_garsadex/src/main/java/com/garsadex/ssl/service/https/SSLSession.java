/*
 * Holds a certificate string and a digest string, and parses the certificate into an
 * X509Certificate each time it is asked for; the digest is returned as stored.
 */
package com.garsadex.ssl.service.https;

import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 *
 * <P>Purpose: Wrap class of SSL Session.</P>
 */

public class SSLSession {

    private static final String TAG = "SSLSession";

    private String mX509;

    private String mMessageDigest;

    public SSLSession() {

    }

    public SSLSession(String X509, String messageDigest) {
        mX509 = X509;
        mMessageDigest = messageDigest;
    }

    /**
     * Returns null, after logging, when the certificate string is null or empty or when the
     * platform X.509 factory cannot parse its default-charset bytes; parse errors are never thrown
     * to the caller.
     */
    public X509Certificate getX509Certificate() {
        if (TextUtils.isEmpty(mX509)) {
            Log.error(TAG, "mX509 is invalid");
            return null;
        }
        InputStream in = new ByteArrayInputStream(mX509.getBytes());
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(in);
        } catch (CertificateException e) {
            Log.error(TAG, "Create X509 cert fail.", e);
            return null;
        }
    }

    public String getMessageDigest() {
        return mMessageDigest;
    }
}
