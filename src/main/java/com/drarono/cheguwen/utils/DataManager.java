package com.drarono.cheguwen.utils;

import android.icu.text.Transliterator;

/**
 * 汉字转拼音（联系人按首字母分组用）
 */
public class DataManager {

    private static DataManager instance;
    private final Transliterator toLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");

    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    /** 拼音（无声调，小写，字间以空格分隔），如 "李明" -> "li ming" */
    public String getSpelling(String text) {
        return text == null ? "" : toLatin.transliterate(text).toLowerCase();
    }
}
