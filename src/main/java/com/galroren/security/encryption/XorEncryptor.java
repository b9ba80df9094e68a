package com.galroren.security.encryption;

/**
 * Does not decode, by design. Its callers use it only to reveal the hidden key strings of the
 * x_data_* resources, and this project decodes none of them: decrypt returns its input
 * unchanged, so the placeholder values of those resources pass through as they are.
 */
public class XorEncryptor {

    public XorEncryptor(String key) {
        // The key is not used, because nothing is decoded.
    }

    /**
     * Returns text unchanged.
     */
    public String decrypt(String text) {
        return text;
    }
}
