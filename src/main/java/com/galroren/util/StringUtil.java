package com.galroren.util;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StringUtil {

    private StringUtil() {
    }

    /**
     * Splits text around matches of regex. Tokens are trimmed and empty tokens are dropped, so
     * " 1  2 3 " split on "\\s+" gives [1, 2, 3]. A null text gives an empty list.
     */
    public static List<String> split(String text, String regex) {
        return split(text, regex, true, false);
    }

    /**
     * Splits text around matches of regex. With includeEmptyTokens, empty tokens are kept in
     * place, including trailing ones, so "7//3" split on "/" gives [7, "", 3]. A null text gives
     * an empty list.
     */
    public static List<String> split(String text, String regex, boolean trimTokens, boolean includeEmptyTokens) {
        List<String> tokens = new ArrayList<String>();

        if (text == null) {
            return tokens;
        }

        for (String token : text.split(regex, -1)) {
            if (trimTokens) {
                token = token.trim();
            }

            if (includeEmptyTokens || !token.isEmpty()) {
                tokens.add(token);
            }
        }

        return tokens;
    }

    /**
     * Replaces every occurrence of literal in text with replacement. Neither is read as a regular
     * expression, so "$" needs no escaping. A null replacement counts as "", and a null text
     * gives null.
     */
    public static String replaceAllSafely(String text, String literal, String replacement) {
        if (text == null) {
            return null;
        }

        return text.replace(literal, (replacement != null) ? replacement : "");
    }

    public static String utf8StringFromBytes(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * True when text is not null and has at least one non-whitespace character.
     */
    public static boolean hasText(String text) {
        return (text != null) && !text.trim().isEmpty();
    }

    /**
     * Appends padding to text until it is length characters long. Longer text is returned
     * unchanged, and null is padded as "null".
     */
    public static String padEnd(String text, char padding, int length) {
        StringBuilder sb = new StringBuilder(String.valueOf(text));

        while (sb.length() < length) {
            sb.append(padding);
        }

        return sb.toString();
    }

    /**
     * Names the bucket of width bucketSize that value falls in, as "lower-upper" with both ends
     * included. For example, 12345 with a bucket size of 5000 gives "10000-14999".
     */
    public static String rangeForValue(long value, int bucketSize) {
        long lower = Math.floorDiv(value, (long)bucketSize) * bucketSize;
        long upper = lower + bucketSize - 1;

        return lower + "-" + upper;
    }

    /**
     * Formats value with grouping separators, for example 1234567 gives "1,234,567".
     */
    public static String formatDecimal(long value) {
        return new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }
}
