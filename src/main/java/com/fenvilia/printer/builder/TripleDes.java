package com.fenvilia.printer.builder;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the card reader's encrypted tracks: Triple DES (DESede, ECB, no padding) with the
 * reader's key.
 */
public final class TripleDes {

    private static final byte[] KEY = {
        0x4D, 0x53, 0x52, 0x2D, 0x33, 0x44, 0x45, 0x53,
        0x2D, 0x52, 0x45, 0x41, 0x44, 0x45, 0x52, 0x2D,
        0x4B, 0x45, 0x59, 0x2D, 0x30, 0x30, 0x30, 0x31
    };

    private TripleDes() {
    }

    /** The track's bytes; the encrypted length must be a multiple of 8. */
    public static byte[] decrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "DESede"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Triple DES decryption failed", e);
        }
    }
}
