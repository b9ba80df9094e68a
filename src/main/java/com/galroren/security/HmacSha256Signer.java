/*
 * Computes the MAC in one pass per call: a fresh Mac is created and keyed each time, so calls
 * share no mutable state, and each of the 32 result bytes becomes two hex digits, high half first.
 */
package com.galroren.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA256 of the UTF-8 bytes of data, keyed with the UTF-8 bytes of key, as 64 lower-case hex
 * digits.
 */
public class HmacSha256Signer implements Signer {

    private static final String Algorithm = "HmacSHA256";

    private static final char[] HexDigits = "0123456789abcdef".toCharArray();

    @Override
    public String sign(String data, String key) {
        try {
            Mac mac = Mac.getInstance(Algorithm);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), Algorithm));

            byte[] bytes = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));

            char[] hex = new char[bytes.length * 2];
            for (int i = 0; i < bytes.length; i++) {
                // The & 0x0f after the shift drops the sign bits copied in from a negative byte,
                // so byte 0xab gives 'a' here and 'b' below.
                hex[i * 2] = HexDigits[(bytes[i] >> 4) & 0x0f];
                hex[i * 2 + 1] = HexDigits[bytes[i] & 0x0f];
            }

            return new String(hex);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
