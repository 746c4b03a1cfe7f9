/*
 * Holds one pinyin output format set once in the constructor: lowercase, without tones, with ü
 * written as v. getInstance is synchronized so concurrent first calls share a single instance,
 * though the public constructor still allows others.
 */
package com.drarono.cheguwen.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音（联系人按首字母分组用）
 */
public class DataManager {

    private static DataManager instance;
    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    public DataManager() {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    /** 拼音（无声调，小写，字间以空格分隔），如 "李明" -> "li ming"；其他字符照原样（小写） */
    public String getSpelling(String text) {
        if (text == null) return "";
        StringBuilder spelling = new StringBuilder();
        // Spaces go only between two converted characters in a row, so "x中文" becomes "xzhong wen"
        // with no space after the x.
        boolean afterSyllable = false;
        try {
            for (char c : text.toCharArray()) {
                String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
                if (pinyin != null && pinyin.length > 0) {
                    // A character with several readings contributes only the first one returned.
                    spelling.append(afterSyllable ? " " : "").append(pinyin[0]);
                    afterSyllable = true;
                } else {
                    spelling.append(c);
                    afterSyllable = false;
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            throw new IllegalStateException(e); // the format above is a valid combination
        }
        // Pinyin is already lowercase, so this lowers only the characters copied unchanged.
        return spelling.toString().toLowerCase();
    }
}
