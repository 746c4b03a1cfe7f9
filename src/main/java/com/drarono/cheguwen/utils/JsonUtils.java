/*
 * Helpers for Gson deserialization and URL query building. fromJson and fromJsonWithType each
 * create a new Gson and differ only in whether the target is a plain class or a generic TypeToken.
 * buildQuery joins URL-encoded key=value pairs in the map's iteration order.
 */
package com.drarono.cheguwen.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

public class JsonUtils {
    public static <T> T fromJson(String json, Class<T> clz) {
        return new Gson().fromJson(json, clz);
    }

    /**
     * 创建Query查询字符串
     * @param args
     * @return
     */
    public static String buildQuery(final Map<String, String> args) {
        // A null map gives an empty query rather than throwing.
        if (args == null){
            return "";
        }
        boolean first = true;
        final StringBuilder builder = new StringBuilder();
        Set<Map.Entry<String, String>> entries = args.entrySet();
        for (final Map.Entry<String, String> entry : entries) {
            // Only entries after the first are checked for an empty key, so an empty first key
            // still writes "=value", while later empty keys are dropped along with their '&'.
            if (first) {
                first = false;
            } else {
                if (TextUtils.isEmpty(entry.getKey())) {
                    continue;
                } else {
                    builder.append("&");
                }
            }

            String param = entry.getKey();
            String value = entry.getValue();
            if (value == null) {
                // A null value still writes the key, as "key=".
                value = "";
            }
            try {
                // URLEncoder turns spaces into '+'. UTF-8 is a charset every Java platform must
                // support, so the empty catch is not reached in practice.
                builder.append(URLEncoder.encode(param, "UTF-8")).append("=")
                        .append(URLEncoder.encode(value, "UTF-8"));
            } catch (final UnsupportedEncodingException e) {

            }
        }
        return builder.toString();
    }

    public static <T> T fromJsonWithType(String json, TypeToken<T> typeToken) {
        // The TypeToken keeps a generic target such as List<Foo>, which a Class object cannot
        // express.
        return new Gson().fromJson(json, typeToken.getType());
    }
}
