package com.galroren.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * Encodes a string as the Base58 text of its gzip-compressed UTF-8 bytes, so long log and debug
 * text travels as a short string of letters and digits. Base58 uses the Bitcoin alphabet, which
 * leaves out 0, O, I and l; each leading zero byte is written as '1'.
 */
public class GzipBase58StringEncoder {

    private static final String Alphabet = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

    private static final int ChunkDigits = 10;

    /**
     * 58^10, the largest power of 58 whose remainders fit in a long.
     */
    private static final BigInteger ChunkBase = BigInteger.valueOf(58).pow(ChunkDigits);

    public String encode(String text) {
        return base58(gzip(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] gzip(byte[] bytes) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(64, bytes.length / 2));

            GZIPOutputStream gzipOutput = new GZIPOutputStream(output);
            try {
                gzipOutput.write(bytes);
            } finally {
                gzipOutput.close();
            }

            return output.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String base58(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 138 / 100 + 1);

        // The bytes are read as one unsigned big-endian number. It is divided by 58^10 at a time,
        // and each remainder gives ten base-58 digits, least significant first.
        BigInteger value = new BigInteger(1, bytes);
        while (value.signum() > 0) {
            BigInteger[] quotientAndRemainder = value.divideAndRemainder(ChunkBase);
            long chunk = quotientAndRemainder[1].longValue();
            value = quotientAndRemainder[0];

            for (int i = 0; i < ChunkDigits; i++) {
                // The most significant chunk stops at its last non-zero digit, so no zero digits
                // are written in front of the number.
                if ((value.signum() == 0) && (chunk == 0)) {
                    break;
                }

                sb.append(Alphabet.charAt((int)(chunk % 58)));
                chunk = chunk / 58;
            }
        }

        for (int i = 0; (i < bytes.length) && (bytes[i] == 0); i++) {
            sb.append(Alphabet.charAt(0));
        }

        return sb.reverse().toString();
    }
}
