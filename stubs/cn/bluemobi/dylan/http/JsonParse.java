// Stands in for the outside cn.bluemobi.dylan library's JsonParse class.
package cn.bluemobi.dylan.http;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

/** Readers for loosely typed JSON maps (Http gives whole numbers as Long and others as Double;
 * fastjson gives Integer, Long or BigDecimal). */
public final class JsonParse {

    private JsonParse() {
    }

    /** Missing or null gives ""; a whole Double is written without ".0". */
    public static String getString(Map<String, ?> map, String key) {
        Object v = map.get(key);
        if (v == null) {
            return "";
        }
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) {
            return String.valueOf(((Double) v).longValue());
        }
        return String.valueOf(v);
    }

    public static double getDouble(Map<String, ?> map, String key) {
        Object v = map.get(key);
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        try {
            return v == null ? 0 : Double.parseDouble(v.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int getInt(Map<String, ?> map, String key) {
        return (int) getDouble(map, key);
    }

    public static float getFloat(Map<String, ?> map, String key) {
        return (float) getDouble(map, key);
    }

    public static boolean getBoolean(Map<String, ?> map, String key) {
        Object v = map.get(key);
        return v instanceof Boolean ? (Boolean) v : v != null && "true".equalsIgnoreCase(v.toString().trim());
    }

    /** A list value (or its JSON text) as elements of this class; missing gives an empty list. */
    public static <T> List<T> getList(Map<String, ?> map, String key, Class<T> clazz) {
        Object v = map.get(key);
        return JSON.parseArray(v == null ? "[]" : v instanceof String ? (String) v : JSON.toJSONString(v), clazz);
    }
}
