/*
 * Converts between JSON text and objects through one Gson instance shared by every call.
 */
package com.weldemex.eslive.athena.util;

import com.google.gson.Gson;

public class GsonUtil {
    private static final Gson GSON = new Gson();

    public static <T> T parseJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static String parseString(Object object) {
        return GSON.toJson(object);
    }
}
