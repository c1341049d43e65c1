/*
 * Escapes backslash before slash, so the backslash added for a slash is not doubled again, then
 * joins the non-null parts with an unescaped slash.
 */
package com.apptimize;

/**
 * Builds the keys that experiments are stored under: parts joined with '/', in which
 * '\' and '/' are escaped with a backslash.
 */
public final class KeyEncoder {

    private KeyEncoder() {
    }

    public static String encode(String part) {
        return part.replace("\\", "\\\\").replace("/", "\\/");
    }

    public static String encode(String first, String second, String third) {
        StringBuilder key = new StringBuilder();
        boolean joined = false;
        // Null parts are skipped with no separator, so encode("a/b", null, "c") gives a\/b/c.
        for (String part : new String[] {first, second, third}) {
            if (part != null) {
                if (joined) {
                    key.append('/');
                }
                key.append(encode(part));
                joined = true;
            }
        }
        return key.toString();
    }
}
