package com.galroren.hash;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of the UTF-8 bytes of a string, as 32 lower-case hex digits. For example, "" gives
 * "d41d8cd98f00b204e9800998ecf8427e".
 */
public class Md5Hasher implements Hasher<String, String> {

    private static final char[] HexDigits = "0123456789abcdef".toCharArray();

    @Override
    public String hash(String input) {
        try {
            // MessageDigest instances are not thread-safe, so each call gets its own.
            MessageDigest digest = MessageDigest.getInstance("MD5");

            byte[] bytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));

            char[] hex = new char[bytes.length * 2];
            for (int i = 0; i < bytes.length; i++) {
                hex[i * 2] = HexDigits[(bytes[i] >> 4) & 0x0f];
                hex[i * 2 + 1] = HexDigits[bytes[i] & 0x0f];
            }

            return new String(hex);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
