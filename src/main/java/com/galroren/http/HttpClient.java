/*
 * Sends one JSON POST and returns the reply as a string, blocking the calling thread until the
 * exchange ends or a timeout fires. post opens and configures the connection, writes the body,
 * picks the normal or error stream by status, and hands it to readFully. readFully drains that
 * stream as UTF-8 and closes it. Every IOException leaves post wrapped in UncheckedIOException,
 * and the connection is always disconnected on the way out.
 */
package com.galroren.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A small blocking HTTP client over HttpURLConnection.
 */
public class HttpClient {

    /**
     * Used for both the connect timeout and the read timeout, so a single call can wait up to
     * about a minute in total.
     */
    private static final int TimeoutMillis = 30000;

    /**
     * POSTs body as UTF-8 JSON to url and returns the response body. A status of 400 or above
     * throws IOException, wrapped in UncheckedIOException, with the status and the response
     * body in its message.
     */
    public String post(String url, String body) {
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection)new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TimeoutMillis);
            connection.setReadTimeout(TimeoutMillis);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");

            byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
            // The body is sent with a known Content-Length rather than being buffered or chunked;
            // this must be set before getOutputStream.
            connection.setFixedLengthStreamingMode(bodyBytes.length);

            OutputStream output = connection.getOutputStream();
            try {
                output.write(bodyBytes);
            } finally {
                output.close();
            }

            int status = connection.getResponseCode();
            // getErrorStream can return null when the server sent no body, which is why the next
            // line checks for null.
            InputStream input = (status >= 400) ? connection.getErrorStream() : connection.getInputStream();
            String responseBody = (input != null) ? readFully(input) : "";

            // The error body has already been read so it can go into the exception message, for
            // example "HTTP 404 from <url>: {...}".
            if (status >= 400) {
                throw new IOException("HTTP " + status + " from " + url + ": " + responseBody);
            }

            return responseBody;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // Runs on success and on failure alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readFully(InputStream input) throws IOException {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;

            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }

            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            input.close();
        }
    }
}
