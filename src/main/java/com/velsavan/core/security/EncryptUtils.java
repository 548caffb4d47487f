package com.velsavan.core.security;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Key helpers for the SDK's content encryption. The key arrays in this tree are placeholders and
 * no key material ships with it: no key is made from them and nothing verifies, so callers get
 * null / false and send content unencrypted.
 */
public final class EncryptUtils {
    private EncryptUtils() {
    }

    public static PublicKey getPublicKey(int[] keyData) {
        return null;
    }

    public static PrivateKey getPrivateKey(int[] keyData) {
        return null;
    }

    public static boolean verify(int[] signature) {
        return false;
    }
}
