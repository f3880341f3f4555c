/*
 * Formats a byte array as a bracketed, comma-separated list of hex values.
 */
package com.norsazo.amxframework;

public class AppUtils {
    public static String toDeepString(byte[] arr) {
        StringBuilder sb = new StringBuilder();
        sb.append("[ ");
        int count = 0;
        for (byte b : arr) {
            // %X on a byte prints it unsigned and without padding: -1 gives FF, 10 gives A.
            sb.append(String.format("%X", b));
            count++;
            if (count < arr.length)
                sb.append(", ");
        }
        sb.append("]");
        return sb.toString();
    }

}
