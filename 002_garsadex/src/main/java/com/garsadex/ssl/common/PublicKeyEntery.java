/*
 * Produces the public key of a signing certificate as uppercase hex text and derives a
 * 16-character key from it by MD5. One path reads a certificate by alias from a JKS keystore file;
 * the other reads the running app's first signature through PackageManager. The Context-based
 * results are computed once and kept in volatile statics under a class lock, while the file-based
 * ones are recomputed on every call.
 */
package com.garsadex.ssl.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import com.garsadex.bugreport.logger.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class PublicKeyEntery {
    private static final String TAG = "PublicKeyEntery";
    /**
     * This is null until the first Context call, then holds "" or the hex key; nothing here resets
     * it.
     */
    private static volatile String sPublicKey = null;
    private static volatile String sCryptoKey = null;

    /**
     * Any failure, such as a wrong password, an unknown alias (getCertificate then gives null) or
     * a non-JKS file, is caught and yields null. The stream is closed in finally either way.
     */
    private static String getPublicKey(File keystoreFile, String passwod, String alias) {
        FileInputStream fileIn = null;
        try {
            KeyStore keystore = KeyStore.getInstance("JKS");
            fileIn = new FileInputStream(keystoreFile);
            keystore.load(fileIn, passwod.toCharArray());

            Certificate cert = keystore.getCertificate(alias);
            byte[] key = cert.getPublicKey().getEncoded();
            return getFormattedText(key);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each byte gives two hex digits, high nibble first. The & 0x0f undoes sign extension: byte
     * 0xAB (-85) >> 4 is -6, and masking gives 10, so 'A' is written, then 'B'. So {0xAB, 0x05}
     * gives "AB05".
     */
    private static String getFormattedText(byte[] bytes) {
        char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        int len = bytes.length;

        StringBuilder buf = new StringBuilder(len * 2);

        for (int i = 0; i < len; ++i) {
            buf.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0f]);
            buf.append(HEX_DIGITS[bytes[i] & 0x0f]);
        }
        return buf.toString();
    }

    /**
     * A missing file returns "" after printing the path to stderr, unlike the null returned when
     * the keystore cannot be read.
     */
    public static String getPublicKey(String pathname, String password, String alias) {
        File keystoreFile = new File(pathname);

        if (!keystoreFile.exists()) {
            System.err.println(pathname);
            return "";
        }

        return getPublicKey(keystoreFile, password, alias);
    }

    public static String getCryptKey(String pathname, String password, String alias) {
        String cryptKey = "";
        try {
            String publicKey = getPublicKey(pathname, password, alias);
            // An unreadable keystore gives no key, so no crypt key either.
            if (publicKey == null) {
                return cryptKey;
            }

            MessageDigest md5 = MessageDigest.getInstance("MD5");

            md5.update(publicKey.getBytes());
            // MD5 gives 16 bytes, so 32 hex digits; substring(0, 16) keeps the digits for the
            // first 8 bytes. A missing file's "" passes the null check above and is hashed too.
            cryptKey = getFormattedText(md5.digest()).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return cryptKey;
    }

    @NonNull
    public static String getPublicKey(@NonNull Context context) {
        // This is double-checked locking: the volatile field lets the unsynchronized first read
        // see a fully written string.
        if (sPublicKey == null) {
            synchronized (PublicKeyEntery.class) {
                if (sPublicKey == null) {
                    // The field is set before the lookup, so a failure leaves "" cached. Later
                    // calls return it without retrying and never return null.
                    sPublicKey = "";
                    try {
                        PackageManager pm = context.getPackageManager();
                        PackageInfo pi = pm.getPackageInfo(
                                context.getPackageName(),
                                PackageManager.GET_SIGNATURES);
                        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                        X509Certificate cert = (X509Certificate) certFactory
                                .generateCertificate(new ByteArrayInputStream(pi.signatures[0]
                                        .toByteArray()));
                        PublicKey pubKey = cert.getPublicKey();
                        byte[] key = pubKey.getEncoded();
                        sPublicKey = getFormattedText(key);
                    } catch (Exception e) {
                        Log.error(TAG, "getPublicKey failed", e);
                    }
                }
            }
        }
        return sPublicKey;
    }

    @NonNull
    public static String getCryptKey(@NonNull Context context) {
        if (sCryptoKey == null) {
            synchronized (PublicKeyEntery.class) {
                if (sCryptoKey == null) {
                    // getPublicKey(context) below locks the same class monitor, which is
                    // reentrant, so calling it from inside this block cannot deadlock. An empty
                    // public key still gets hashed.
                    sCryptoKey = "";
                    try {
                        // 先获取当前应用签名证书公钥的十六进制文本
                        String publicKey = getPublicKey(context);
                        // 然后对其做 MD5 哈希，并取十六进制结果的前16位
                        MessageDigest md5 = MessageDigest.getInstance("MD5");
                        md5.update(publicKey.getBytes());
                        sCryptoKey = getFormattedText(md5.digest()).substring(0, 16);
                    } catch (NoSuchAlgorithmException e) {
                        Log.error(TAG, "getCryptKey failed", e);
                    }
                }
            }
        }
        return sCryptoKey;
    }
}
