/*
 * Small string helpers: a blank check, a join that skips nulls, and an MD5 hex digest.
 */
package com.eltario.android.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {
    public static boolean isEmpty(String string){
        // Strings made only of whitespace count as empty, because the length check runs after
        // trim.
        return string == null || string.trim().length() == 0;
    }

    /**
     * Null elements are skipped and leave no separator: ["a", null, "b"] joined with "," gives
     * "a,b". A null or empty array, a null separator, or an array of only nulls gives "".
     */
    public static String join(String[] array, String seperator){
        String value = "";
        if(array != null && array.length != 0 && seperator != null){
            StringBuilder builder = new StringBuilder();
            for (String str : array) {
                if(str != null){
                    builder.append(str).append(seperator);
                }
            }
            if (builder.length()==0) {
                value = "";
            } else {
                // drop the trailing separator
                builder.setLength(builder.length() - seperator.length());
                value = builder.toString();
            }
        }
        return value;
    }

    public static String md5(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
        // Signum 1 keeps the number non-negative and %032x pads it with leading zeros, so the
        // result is always 32 lowercase hex digits.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
