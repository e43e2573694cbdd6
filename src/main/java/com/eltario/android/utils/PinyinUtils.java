/*
 * Turns Chinese characters into lowercase pinyin without tones using pinyin4j, one char at a time,
 * and keeps any other character unchanged. getFirstLetter builds on that result. The output format
 * is one static instance, set up once in the static block and only read after that.
 */
package com.eltario.android.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音（pinyin4j）
 */
public final class PinyinUtils {
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        // Output is lowercase with no tone marks or tone numbers, and ü is written as the letter
        // v.
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    private PinyinUtils() {
    }

    /**
     * 全拼，汉字转小写拼音，其他字符原样保留
     */
    public static String getPinyin(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // pinyin4j gives null for a char that has no pinyin, such as a Latin letter or a
            // digit, and that char is then appended unchanged.
            String[] pinyins = null;
            try {
                pinyins = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // 格式固定，不会发生
            }
            if (pinyins != null && pinyins.length > 0) {
                // A character with several readings returns them all, but only the first is kept,
                // so the result may not match the reading in context.
                sb.append(pinyins[0]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 首字母（大写），非字母原样返回，空文本返回空串
     */
    public static String getFirstLetter(String text) {
        String pinyin = getPinyin(text);
        // Example: 张三 becomes zhangsan and gives Z. A text that starts with a digit gives that
        // digit. Null or empty text gives an empty string.
        return pinyin.isEmpty() ? "" : pinyin.substring(0, 1).toUpperCase();
    }
}
