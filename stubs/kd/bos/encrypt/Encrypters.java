/*
 * Stand-in for the host platform's encryption helper. encode encrypts with AES-GCM under a key
 * derived (SHA-256) from the system property encrypt.key, or a random per-JVM key when it is unset,
 * and returns Base64 of nonce + ciphertext. decode is not provided: it always throws.
 */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.exception.KDBizException;

public class Encrypters {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] JVM_KEY = new byte[32];

    static {
        RANDOM.nextBytes(JVM_KEY);
    }

    public static String encode(String text) {
        try {
            String prop = System.getProperty("encrypt.key");
            byte[] key = prop == null ? JVM_KEY
                    : MessageDigest.getInstance("SHA-256").digest(prop.getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + data.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(data, 0, out, iv.length, data.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static String decode(String text) {
        throw new KDBizException("Encrypters.decode is not available in this host stand-in.");
    }
}
