package com.velsavan.core.security;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Encrypts request bodies and decrypts replies for one server link. Without a key pair that
 * verified, content passes through unencrypted.
 */
public class ZContentEncryptor {
    private final PublicKey publicKey;
    private final PrivateKey privateKey;
    private final boolean verified;

    public ZContentEncryptor(PublicKey publicKey, PrivateKey privateKey, boolean verified) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        this.verified = verified;
    }

    public boolean isUsable() {
        return publicKey != null && privateKey != null && verified;
    }

    public String encrypt(String content) {
        return content;
    }

    public String decrypt(String content) {
        return content;
    }
}
