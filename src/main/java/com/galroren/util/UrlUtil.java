package com.galroren.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class UrlUtil {

    private UrlUtil() {
    }

    /**
     * Builds the base URL for host and port, without a trailing slash: https with no port for
     * port 443, otherwise http with the port. For example, ("api.example.com", 8080) gives
     * "http://api.example.com:8080" and ("api.example.com", 443) gives "https://api.example.com".
     * A null port gives "http://" and the host alone.
     */
    public static String buildBaseUrl(String host, Integer port) {
        if (port == null) {
            return "http://" + host;
        }

        if (port == 443) {
            return "https://" + host;
        }

        return "http://" + host + ":" + port;
    }

    /**
     * Builds a URL query string "a=1&b=2" from the map, in its iteration order. Keys and values
     * are URL-encoded as UTF-8, and a null value is sent as "". There is no leading '?'.
     */
    public static String buildParameterString(Map<String, String> parameters) {
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }

            sb.append(encode(parameter.getKey()));
            sb.append('=');
            sb.append(encode((parameter.getValue() != null) ? parameter.getValue() : ""));
        }

        return sb.toString();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
