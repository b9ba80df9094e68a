package com.galroren.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class StreamUtil {

    private StreamUtil() {
    }

    /**
     * Reads the stream to its end and decodes it with the named charset. The stream is closed
     * afterwards. An IOException is rethrown as UncheckedIOException.
     */
    public static String convertStreamToString(InputStream inputStream, String charsetName) {
        try {
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;

                while ((count = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }

                return output.toString(charsetName);
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
