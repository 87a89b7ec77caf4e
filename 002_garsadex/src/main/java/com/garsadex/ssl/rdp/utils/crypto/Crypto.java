/*
 * Encrypts streams and strings with AES in CBC mode with PKCS5 padding, under a key made from the
 * first 16 bytes of the SHA-256 digest of the text key. The stream encrypt writes a fresh random
 * IV and then the cipher text, and the stream decrypt reads that IV back before decrypting the
 * rest. The string methods run the stream methods over in-memory buffers and carry the result as
 * lowercase hex, so a string from encrypt(String) decrypts only under an equal text key.
 */
package com.garsadex.ssl.rdp.utils.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption under a key derived from a text key. A stream is written as a random IV followed
 * by the cipher text; a string is encrypted to the hex of that stream.
 */
public class Crypto {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final SecretKeySpec mKey;

    public Crypto(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            // SHA-256 yields 32 bytes; keeping the first 16 gives an AES-128 key.
            mKey = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void encrypt(InputStream in, OutputStream out) throws IOException, GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A new IV on each call makes the same plain text encrypt to different output each time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
        // The IV goes out unencrypted ahead of the cipher stream; decrypt expects exactly these 16
        // bytes first.
        out.write(iv);
        CipherOutputStream cipherOut = new CipherOutputStream(out, cipher);
        copy(in, cipherOut);
        // Closing writes the final padded block, and CipherOutputStream.close also closes out.
        cipherOut.close();
    }

    public void decrypt(InputStream in, OutputStream out) throws IOException, GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // readNBytes returns fewer than 16 only when the stream ends first, so any shorter input
        // is rejected here.
        if (in.readNBytes(iv, 0, IV_LENGTH) != IV_LENGTH) {
            throw new IOException("cipher text too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(iv));
        // The rest of the input is buffered whole so that doFinal checks the padding once; a wrong
        // key or damaged data usually surfaces there as a GeneralSecurityException.
        ByteArrayOutputStream cipherText = new ByteArrayOutputStream();
        copy(in, cipherText);
        out.write(cipher.doFinal(cipherText.toByteArray()));
        out.flush();
    }

    /**
     * @return the hex of the cipher text, or null for null
     */
    public String encrypt(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            encrypt(new ByteArrayInputStream(plain.getBytes(StandardCharsets.UTF_8)), out);
            // For example "a" is one byte, padded to one 16-byte block; with the 16-byte IV that
            // is 32 bytes, or 64 hex characters.
            return byteToHex(out.toByteArray());
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the plain text, or null when hex is null or not a cipher text of this key
     */
    public String decrypt(String hex) {
        if (hex == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            decrypt(new ByteArrayInputStream(hexToByte(hex)), out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    public static byte[] hexToByte(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair of characters is parsed base 16; "ff" gives 255, which the cast turns into
            // the byte -1.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String byteToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // For a byte, %x formats the unsigned value, so -1 comes out as "ff" and 10 as "0a".
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int count;
        // Copies until read reports no more bytes; out is not closed here.
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }
}
