package com.galroren.util;

public class StatTrackerUtil {

    private StatTrackerUtil() {
    }

    /**
     * Makes a string safe to use as one component of a dotted stat name: every character other
     * than a letter, a digit, '_' or '-' becomes '_'. For example, "Ad Type.v2" gives
     * "Ad_Type_v2". A null component gives "null".
     */
    public static String normalizeNameComponent(String component) {
        if (component == null) {
            return "null";
        }

        StringBuilder sb = new StringBuilder(component.length());

        for (int i = 0; i < component.length(); i++) {
            char c = component.charAt(i);

            if (Character.isLetterOrDigit(c) || (c == '_') || (c == '-')) {
                sb.append(c);
            } else {
                sb.append('_');
            }
        }

        return sb.toString();
    }
}
