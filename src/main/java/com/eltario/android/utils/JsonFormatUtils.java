package com.eltario.android.utils;

public final class JsonFormatUtils {

    public static String format(String json) {
        StringBuilder result = new StringBuilder();

        int length = json.length();
        int number = 0;
        char key = 0;

        for (int i = 0; i < length; i++) {
            key = json.charAt(i);

            if (number>0 && '\n'==result.charAt(result.length()-1)) {
                result.append(indent(number));
            }


            switch (key) {
                case '{':
                case '[':
                    result.append(key).append("\n");
                    number++;
                    break;
                case ',':
                    result.append(key).append("\n");
                    break;
                case '}':
                case ']':
                    result.append("\n");
                    number--;
                    result.append(indent(number));
                    result.append(key);
                    break;
                default:
                    result.append(key);
                    break;
            }
        }
        return result.toString();
    }

    private static String indent(int number) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < number; i++) {
            result.append("\t");
        }

        return result.toString();
    }

}
