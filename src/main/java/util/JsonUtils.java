/*
 * Converts between org.json objects and plain Java maps and lists. toMap and unwrap recurse into
 * each other, so nested objects become maps and nested arrays become lists at every depth.
 * normalize strips JSON null values.
 */
package util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions between JSON and Java maps and lists.
 */
public class JsonUtils {

    /**
     * Maps become JSONObjects and collections JSONArrays, recursively, as JSONObject.wrap gives
     * them.
     */
    public static Object wrap(Object value) {
        return JSONObject.wrap(value);
    }

    public static JSONObject toJson(Map<String, String> map) {
        // Each map entry becomes a string member of the object.
        return new JSONObject(map);
    }

    /**
     * Nested objects and arrays become maps and lists.
     */
    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        // A HashMap keeps no key order, so the JSON member order is lost.
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Each value is unwrapped, so a nested object goes back through toMap.
            map.put(key, unwrap(json.get(key)));
        }
        return map;
    }

    private static Object unwrap(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // Elements are unwrapped in index order, so the list keeps the array's order.
                list.add(unwrap(array.get(i)));
            }
            return list;
        }
        // Strings, numbers and booleans come back unchanged, and so does JSONObject.NULL for a
        // JSON null.
        return value;
    }

    /**
     * Drops, in place, the keys whose value is JSON null.
     */
    public static void normalize(JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            // Removing through the keys iterator deletes the key from json itself; for example
            // {"a":1,"b":null} becomes {"a":1}.
            if (json.isNull(keys.next())) {
                keys.remove();
            }
        }
    }
}
