// Part of the stand-ins for the game's servers: reads their data files (stubs/servers/data, which
// is on the test class path), e.g. "config-server/android/config.json".
package com.ixdaria.stubs.servers;

import com.galroren.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

final class StandInData {

    /**
     * One path segment of a data file: letters, digits, '.', '_' and '-', not starting with a dot,
     * so a path taken from a URL cannot leave the data folder.
     */
    private static final Pattern SafeSegment = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]*");

    private static final int MaxFileBytes = 4 * 1024 * 1024;

    private StandInData() {
    }

    static boolean isSafeSegment(String segment) {
        return segment != null && SafeSegment.matcher(segment).matches();
    }

    /**
     * The bytes of a data file, or null when there is none.
     */
    static byte[] readBytes(String path) throws IOException {
        for (String segment : path.split("/")) {
            if (!isSafeSegment(segment)) {
                throw new IOException("Not a data file path: " + path);
            }
        }

        InputStream input = StandInData.class.getResourceAsStream("/" + path);
        if (input == null) {
            return null;
        }

        try (InputStream in = input) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                if (output.size() + read > MaxFileBytes) {
                    throw new IOException("Data file too large: " + path);
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * A data file that must exist, as UTF-8 text.
     */
    static String readText(String path) throws IOException {
        byte[] bytes = readBytes(path);
        if (bytes == null) {
            throw new IOException("Missing data file " + path + " (is stubs/servers/data on the class path?)");
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static JsonObject readJson(String path) throws IOException {
        return new JsonObject(readText(path));
    }
}
