package com.ixrinia.base.v2.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.bluemobi.dylan.http.JsonParse;

/** Readers for the loosely typed maps of server JSON; a null map reads as empty. */
public final class MapValues {

    private MapValues() {
    }

    public static String getString(Map<String, ?> map, String key) {
        return map == null ? "" : JsonParse.getString(map, key);
    }

    /** Numbers and numeric strings ("-1"); anything else is 0. */
    public static int getInt(Map<String, ?> map, String key) {
        return (int) getDouble(map, key);
    }

    public static float getFloat(Map<String, ?> map, String key) {
        return (float) getDouble(map, key);
    }

    public static double getDouble(Map<String, ?> map, String key) {
        return map == null ? 0 : JsonParse.getDouble(map, key);
    }

    /** The maps in a list value; a missing or other value gives an empty list. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getList(Map<String, ?> map, String key) {
        List<Map<String, Object>> list = new ArrayList<>();
        Object value = map == null ? null : map.get(key);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item instanceof Map) {
                    list.add((Map<String, Object>) item);
                }
            }
        }
        return list;
    }
}
