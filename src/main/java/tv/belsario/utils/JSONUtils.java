package tv.belsario.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * JSON helpers for metrics attributes.
 */
public class JSONUtils {

    /* Copies src into dst with nested objects flattened: {"a":{"b":1}} gives "a_b":1 (keys under prefix if given). */
    public static void flatten(String prefix, JSONObject src, JSONObject dst) throws JSONException {
        Iterator<String> keys = src.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String name = null == prefix ? key : prefix + "_" + key;
            Object value = src.get(key);
            if (value instanceof JSONObject) {
                flatten(name, (JSONObject) value, dst);
            } else {
                dst.put(name, value);
            }
        }
    }

    /* A copy of json whose keys are prefix + separator + key. */
    public static JSONObject prefixAttributeKeysWith(String prefix, String separator, JSONObject json) {
        JSONObject prefixed = new JSONObject();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                prefixed.put(prefix + separator + key, json.opt(key));
            } catch (JSONException e) {
                Logger.w(JSONUtils.class.getSimpleName(), "Skipping key " + key + " : " + e.getLocalizedMessage());
            }
        }
        return prefixed;
    }
}
