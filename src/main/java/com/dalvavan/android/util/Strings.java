/*
 * String helpers: blank checks that treat null and whitespace-only text alike, and the mapping
 * from a type name to a fragment class name.
 */
package com.dalvavan.android.util;

public class Strings {

    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * The fragment class named after a type: "Postcard" gives
     * com.dalvavan.android.fragment.PostcardFragment.
     */
    public static String getClassName(String type) {
        final StringBuilder name = new StringBuilder("com.dalvavan.android.fragment.");
        // Splits on runs of non-alphanumerics and capitalises each word's first letter, so
        // "External URL" gives ExternalURLFragment. A leading separator yields an empty word that
        // is skipped. A null type becomes "null" and gives NullFragment.
        for (String word : String.valueOf(type).split("[^A-Za-z0-9]+")) {
            if (word.length() > 0) {
                name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return name.append("Fragment").toString();
    }
}
