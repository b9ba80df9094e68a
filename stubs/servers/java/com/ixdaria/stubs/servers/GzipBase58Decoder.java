// Part of the support API stand-in: reverses the client's transport encoding of log text
// (com.galroren.codec.GzipBase58StringEncoder: Base58 with the Bitcoin alphabet of the gzip of the
// UTF-8 bytes, each leading zero byte written as '1').
package com.ixdaria.stubs.servers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

final class GzipBase58Decoder {

    private static final String Alphabet = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

    private static final int ChunkDigits = 10;

    private static final BigInteger ChunkBase = BigInteger.valueOf(58).pow(ChunkDigits);

    private static final int MaxTextBytes = 64 * 1024 * 1024;

    private GzipBase58Decoder() {
    }

    static String decode(String text) throws IOException {
        return gunzip(base58(text));
    }

    static byte[] base58(String text) throws IOException {
        int leadingZeros = 0;
        while (leadingZeros < text.length() && text.charAt(leadingZeros) == Alphabet.charAt(0)) {
            leadingZeros++;
        }

        // Ten digits at a time: the value so far times 58^digits, plus the chunk's own value.
        BigInteger value = BigInteger.ZERO;
        for (int start = leadingZeros; start < text.length(); start += ChunkDigits) {
            int end = Math.min(text.length(), start + ChunkDigits);
            long chunk = 0;
            for (int i = start; i < end; i++) {
                int digit = Alphabet.indexOf(text.charAt(i));
                if (digit < 0) {
                    throw new IOException("Not a Base58 digit: '" + text.charAt(i) + "'");
                }
                chunk = chunk * 58 + digit;
            }
            BigInteger base = (end - start == ChunkDigits) ? ChunkBase : BigInteger.valueOf(58).pow(end - start);
            value = value.multiply(base).add(BigInteger.valueOf(chunk));
        }

        byte[] magnitude = (value.signum() == 0) ? new byte[0] : value.toByteArray();
        // toByteArray adds a zero sign byte when the top bit is set.
        int skip = (magnitude.length > 1 && magnitude[0] == 0) ? 1 : 0;

        byte[] bytes = new byte[leadingZeros + magnitude.length - skip];
        System.arraycopy(magnitude, skip, bytes, leadingZeros, magnitude.length - skip);
        return bytes;
    }

    private static String gunzip(byte[] bytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(bytes.length * 4);

        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                if (output.size() + read > MaxTextBytes) {
                    throw new IOException("Decoded log text too large");
                }
                output.write(buffer, 0, read);
            }
        }

        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
}
