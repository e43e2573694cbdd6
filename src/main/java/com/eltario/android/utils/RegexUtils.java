/*
 * Checks and reshapes text with regular expressions: letter-only checks, short tokens without
 * whitespace, a minimum length, splitting, and phone number normalization.
 */
package com.eltario.android.utils;

import java.util.regex.Pattern;

public class RegexUtils {

    //传入 null，或是length<7的字符串都会返回false
    public static boolean isAtLeastSevenChars(CharSequence s){
        return s!=null&&s.length()>=7;
    }

    public static boolean isLetters(CharSequence s) {
        return matches("^[a-zA-Z]+$", s);
    }

    public static boolean matches(String regex, CharSequence data) {
        // Null or empty input returns false before the pattern runs, so an empty string never
        // matches, even under a pattern that would allow it.
        return data != null && data.length() > 0 && Pattern.matches(regex, data);
    }
    public static String[] split(String data, String regex){
        return data==null ? null : data.split(regex);
    }

    /**
     * Checks that the token is 1~16 non-whitespace characters.
     */
    public static boolean isNoWhitespaceToken(String token) {
        boolean isToken = false;
        if (token != null && token.length() > 0 && Pattern.matches("^[\\S]{1,16}$", token)) {
            isToken = true;
        }
        return isToken;
    }


    /**
     * Strips a "+86" prefix and all non-digit characters; other "+" prefixes become "00".
     */
    public static String normalizePhone(String phone) {
        // A null phone gives an empty result. For example, "+44 12" becomes "0044 12" and then
        // "004412", while "+86 123-45" keeps its plus and becomes "12345".
        phone = phone != null ? phone : "";

        if (phone.startsWith("+") && !phone.startsWith("+86")) {
            phone = phone.replace("+", "00");
        }

        String regex = "\\+86|\\D";
        phone = Pattern.compile(regex).matcher(phone).replaceAll("").trim();
        return phone;
    }
}
