/*
 * Answers the authorization natives inside the JVM. Data is sealed with AES-GCM under a 128-bit
 * key generated once per class load and returned as Base64 of a random 12-byte IV followed by
 * ciphertext and tag; text sealed in another process fails the tag check and decrypts to null. The
 * check passes the current Engine's reply, or -4 without one, to setAuthorResult.
 */
package stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Stand-in for the natives of AuthNativesManager (the device-authorization part of the engine):
 * encryption of the authorization data under a key of this device, and the mobile id.
 */
@Implements(className = "com.garsadex.ssl.service.auth.AuthNativesManager", isInAndroidSdk = false)
public class ShadowAuthNativesManager {
    @org.robolectric.annotation.RealObject
    private Object realObject;

    private static final int IV_LENGTH = 12;
    private static final SecretKey KEY;

    static {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            KEY = generator.generateKey();
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Implementation
    protected boolean nAuthNativesManagerInit(String workdir, int clientRank) {
        return workdir != null;
    }

    @Implementation
    protected boolean nInitCertPublicKeyFile() {
        return true;
    }

    @Implementation
    protected String nEncryptoData(String data) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    @Implementation
    protected String nDecryptoData(String data) {
        try {
            byte[] in = Base64.getDecoder().decode(data);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(128, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The timer's authorization check: asks the gateway through the engine and hands the result to
     * setAuthorResult (result, interval in minutes, rank, renewed), as AuthorManager reads them.
     */
    @Implementation
    protected String nRequetAuthorCheck() {
        Engine engine = Engine.peek();
        java.util.Properties reply = engine == null ? null : engine.authorization();
        int ret = reply == null ? -4 : Integer.parseInt(reply.getProperty("ret", "0"));
        int interval = reply == null ? 0 : Integer.parseInt(reply.getProperty("interval", "0"));
        int rank = reply == null ? 0 : Integer.parseInt(reply.getProperty("rank", "0"));
        ShadowGarsadexAuthForward.call(realObject.getClass(), realObject, "setAuthorResult",
                new Class<?>[] {int.class, int.class, int.class, boolean.class}, ret, interval, rank, true);
        return String.valueOf(ret);
    }

    /** The mobile id: a digest of the device's id, never null. */
    @Implementation
    protected String nEncryptoMobileId(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(data).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
