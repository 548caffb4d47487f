package com.velsavan.core.security;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Encrypts request bodies and decrypts replies for one server link. No key ships with this tree:
 * content passes through unencrypted.
 */
public class ZContentEncryptor {
    public ZContentEncryptor(PublicKey publicKey, PrivateKey privateKey, boolean verified) {
    }

    public String encrypt(String content) {
        return content;
    }

    public String decrypt(String content) {
        return content;
    }
}
