// Stand-in for the SingSound SDK's IP helper (com.xs.util), proprietary.
package com.xs.util;

public class IpUtil {

    /** Whether the text is a dotted IPv4 address. */
    public static boolean isIpAddress(String text) {
        if (text == null || !text.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return false;
        for (String part : text.split("\\.")) {
            if (Integer.parseInt(part) > 255) return false;
        }
        return true;
    }
}
