package com.velsavan.core.security;

import com.google.gson.JsonObject;

/**
 * The SDK's config and request encryption. No key ships with this tree: request bodies go
 * unencrypted, and an encrypted config (content, key, crc) cannot be read.
 */
public class EncryptManager {
    private static final EncryptManager instance = new EncryptManager();

    public static EncryptManager getInstance() {
        return instance;
    }

    /** The body as it is sent: unchanged, since there is no key. */
    public String encrypt(String content) {
        return content;
    }

    public String decryptJsonObject(JsonObject encrypted) {
        throw new IllegalStateException("no key to decrypt an encrypted config");
    }
}
