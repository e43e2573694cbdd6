/*
 * Pretty-prints a JSON string by breaking lines after braces, brackets and commas and indenting
 * with one tab per nesting level. It scans characters one by one without parsing, so quotes and
 * existing whitespace are copied through unchanged.
 */
package com.eltario.android.utils;

public final class JsonFormatUtils {

    public static String format(String json) {
        StringBuilder result = new StringBuilder();

        int length = json.length();
        int level = 0;
        char ch = 0;

        for (int i = 0; i < length; i++) {
            ch = json.charAt(i);

            // Tabs go in before the first character of each new line. For {"a":1} the output is {,
            // a newline, a tab followed by "a":1, a newline, and then }.
            if (level>0 && '\n'==result.charAt(result.length()-1)) {
                result.append(indent(level));
            }


            switch (ch) {
                case '{':
                case '[':
                    result.append(ch).append("\n");
                    level++;
                    break;
                case ',':
                    result.append(ch).append("\n");
                    break;
                case '}':
                case ']':
                    result.append("\n");
                    level--;
                    result.append(indent(level));
                    result.append(ch);
                    break;
                default:
                    result.append(ch);
                    break;
            }
        }
        return result.toString();
    }

    private static String indent(int level) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < level; i++) {
            result.append("\t");
        }

        return result.toString();
    }

}
