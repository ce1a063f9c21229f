package tv.belsario.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a value at a dotted key path such as "data.items.discoveryModule.scanners.mdns"; an array
 * on the way is entered at its first element. A missing value, or one of another type, gives the
 * default.
 */
public class JSONReader {

    public static int getInteger(JSONObject json, String keyPath, int defaultValue) {
        Object value = get(json, keyPath);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public static boolean getBoolean(JSONObject json, String keyPath, boolean defaultValue) {
        Object value = get(json, keyPath);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public static JSONArray getJSONArray(JSONObject json, String keyPath, JSONArray defaultValue) {
        Object value = get(json, keyPath);
        return value instanceof JSONArray ? (JSONArray) value : defaultValue;
    }

    private static Object get(JSONObject json, String keyPath) {
        Object value = json;
        for (String key : keyPath.split("\\.")) {
            if (value instanceof JSONArray) {
                value = ((JSONArray) value).opt(0);
            }
            if (!(value instanceof JSONObject)) return null;
            value = ((JSONObject) value).opt(key);
        }
        return value;
    }
}
